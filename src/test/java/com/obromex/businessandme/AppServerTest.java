/*
 * Drives the main screen, the business screen and the search screen against the card server at
 * SERVER, and checks what the app shows, what it stores in its SQLite tables and which requests
 * reached the server. Each test starts from the state that AppTest's @Before gives, usually
 * through start_app. It scans URLs with scan or scan_card and follows the intents the app starts
 * with next and show. Request counts come from server_log and are read before and after an action,
 * so only new requests count. Background work is awaited with wait_until or settle.
 */
package com.obromex.businessandme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1, 2, 3, 5, 6 and 9 through the app's server (stubs/servers/bizcards.py). */
public class AppServerTest extends AppTest {
	static final String SERVER = "http://www.bizcards.example";

	@Test
	public void first_start_lists_no_cards_and_asks_for_scans() throws Exception {
		// The count is taken before the app starts, so the wait below looks for exactly one new
		// scans request from this start.
		int asked = server_log("GET /api/scans");
		BusinessAndMeActivity main = start_app();
		assertTrue(wait_until(() -> server_log("GET /api/scans") == asked + 1));
		assertEquals(List.of(), listed(main));
	}

	@Test
	public void scanned_cards_are_stored_shown_and_listed_after_a_restart() throws Exception {
		// The controller is built here rather than through start_app so this instance can be
		// paused, stopped and destroyed before the second start.
		ActivityController<BusinessAndMeActivity> app = Robolectric.buildActivity(BusinessAndMeActivity.class).setup();
		settle();
		ShowBusinessActivity screen = show(scan_card(app.get(), SERVER + "/url/b/card"));
		assertEquals("Linden Print Studio", text(screen, R.id.business_name_label));
		assertNotNull(((ImageView) screen.findViewById(R.id.business_image)).getDrawable());
		ViewGroup pages = screen.findViewById(R.id.details_buttons_container);
		assertEquals(5, pages.getChildCount());
		Business card = BusinessAndMeActivity.get_current_business();
		assertNotNull(card.get_qr_code());
		assertNotNull(card.get_details().get(1).get_photo());
		assertEquals("Founders", card.get_details().get(0).get_details().get(0).get_details().get(0).get_name());
		// Scanning a card subscribes the app to its pushes, and the server's /api/push body lists
		// the subscriptions it received.
		assertTrue(get(SERVER + "/api/push").contains("\"BusinessId\": \"card\", \"Action\": \"Subscribe\""));
		show(scan_card(app.get(), SERVER + "/url/b/cafe"));
		show(scan_card(app.get(), SERVER + "/url/b/nocontacts"));
		// The first main screen goes through its whole lifecycle before a new one starts, so the
		// list below is built by a fresh activity.
		app.pause().stop().destroy();

		BusinessAndMeActivity main = start_app();
		assertEquals(List.of("card", "cafe", "nocontacts"), listed(main));
		View cards = main.findViewById(R.id.cards_scrolview);
		// The card with a stored photo gets a bitmap background, and nocontacts gets a flat color.
		assertTrue(cards.findViewWithTag("card").getBackground() instanceof BitmapDrawable);
		assertEquals(Color.rgb(214, 78, 77), ((ColorDrawable) cards.findViewWithTag("nocontacts").getBackground()).getColor());
		Business stored = Business.get_existing_business("card");
		assertEquals("tel:+35921234567", stored.get_details().get(3).get_details_description());
		assertEquals(4, stored.get_details().get(2).get_custom_fields().size());
		assertNotNull(stored.get_photo());
		assertEquals("Sofia, Bulgaria", stored.get_city() + ", " + stored.get_country());
	}

	@Test
	public void scanned_urls_of_no_card_open_the_browser_or_the_gym() throws Exception {
		BusinessAndMeActivity main = start_app();
		// A URL outside the card paths goes to a browser as ACTION_VIEW, while a /url/gr URL opens
		// the gym screen instead.
		scan(main, "http://example.org/menu");
		assertEquals("http://example.org/menu", next(main, Intent.ACTION_VIEW).getDataString());
		scan(main, SERVER + "/url/gr?n=ironhouse");
		next(main, ShowGymRealmBusinessActivity.class.getName());
	}

	@Test
	public void deleting_a_card_removes_it_and_its_pages() throws Exception {
		BusinessAndMeActivity main = start_app();
		scan_card(main, SERVER + "/url/b/card");
		scan_card(main, SERVER + "/url/b/cafe");
		// The card has two businessdetails rows before the delete, so a count of 0 afterwards
		// shows that its pages went with it.
		assertEquals(2, rows("businessdetails", "card"));
		delete_button(main, "card").performClick();
		// The delete button asks for confirmation first, and the positive button confirms.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The delete finishes in the background, so the list and the table are polled together.
		assertTrue(wait_until(() -> listed(main).equals(List.of("cafe")) && rows("businessdetails", "card") == 0));
		assertEquals(0, rows("business", "card"));
		assertEquals(1, rows("business", "cafe"));
		assertTrue(wait_until(() -> get(SERVER + "/api/push").contains("\"BusinessId\": \"card\", \"Action\": \"Unsubscribe\"")));
	}

	@Test
	public void a_card_opened_by_a_browser_is_opened_at_start_and_two_give_the_conflict_list() throws Exception {
		// The card URL is fetched from outside the app before the app starts, and the start below
		// then opens that card's screen directly.
		assertTrue(get(SERVER + "/url/b/cafe").contains("Corner Cafe"));
		BusinessAndMeActivity main = start_app();
		show(next(main, ShowBusinessActivity.class.getName()));
		assertEquals("cafe", BusinessAndMeActivity.get_current_business().get_id_technical());

		get(SERVER + "/url/b/card");
		get(SERVER + "/url/b/cafe");
		// After two such fetches the start goes to SearchActivity with INTENT_CONFLICT set
		// instead, listing both cards in the order they were fetched.
		main = start_app();
		Intent conflict = next(main, SearchActivity.class.getName());
		assertTrue(conflict.getBooleanExtra(SearchActivity.INTENT_CONFLICT, false));
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, conflict).setup().get();
		assertTrue(wait_until(() -> names(search).equals(List.of("Linden Print Studio", "Corner Cafe"))));
	}

	@Test
	public void search_finds_a_card_by_part_of_its_name_or_nothing() throws Exception {
		BusinessAndMeActivity main = start_app();
		main.findViewById(R.id.search_button).performClick();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, next(main, SearchActivity.class.getName())).setup().get();
		EditText box = search.findViewById(R.id.search_box);
		box.setText("print stud");
		assertTrue(wait_until(() -> names(search).equals(List.of("Linden Print Studio"))));
		// The search for a missing name is awaited through its log entry, because an empty list
		// can't be told apart from an answer that hasn't arrived; settle then lets the empty
		// answer reach the list.
		int searches = server_log("GET /api/search?q=no+such+card");
		box.setText("no such card");
		assertTrue(wait_until(() -> server_log("GET /api/search?q=no+such+card") > searches));
		settle();
		assertEquals(List.of(), names(search));
	}

	@Test
	public void a_card_changed_on_the_server_is_downloaded_again_when_its_screen_resumes() throws Exception {
		BusinessAndMeActivity main = start_app();
		ActivityController<ShowBusinessActivity> screen = Robolectric.buildActivity(ShowBusinessActivity.class, scan_card(main, SERVER + "/url/b/card")).setup();
		// Refresh downloads of the card carry a query string, so counting "GET /url/b/card?" shows
		// whether a resume downloaded it.
		int downloads = server_log("GET /url/b/card?");
		screen.pause().resume();
		settle();
		assertEquals("unchanged: no download", downloads, server_log("GET /url/b/card?"));

		// A renamed copy is posted as the card, so the next resume finds it changed, downloads it,
		// and updates both the screen and the stored business.
		String json = get(SERVER + "/url/b/card?fromApp=true").replace("Linden Print Studio", "Linden Print House");
		assertEquals(200, post(SERVER + "/api/business/card", json));
		screen.pause().resume();
		assertTrue(wait_until(() -> "Linden Print House".equals(text(screen.get(), R.id.business_name_label))));
		assertEquals("Linden Print House", Business.get_existing_business("card").get_name());
	}

	@Test
	public void an_unknown_card_shows_the_download_error_with_try_again() throws Exception {
		BusinessAndMeActivity main = start_app();
		// The id "nosuch" is delivered under the extra "b" with request code 2; the server has no
		// such card, so the download fails.
		main.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("b", "nosuch"));
		assertTrue(wait_until(() -> ShadowAlertDialog.getLatestDialog() != null));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(main.getString(R.string.error_in_business_download), shadowOf(dialog).getMessage().toString());
		assertEquals(main.getString(R.string.try_again), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // past the wait dialog's delay: it stays away
		// The error dialog is still the latest one, so no wait dialog replaced it after the delay.
		assertSame(dialog, ShadowAlertDialog.getLatestDialog());
		// Try again sits on the negative button; pressing it brings up a new dialog, and still no
		// business is stored.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(wait_until(() -> ShadowAlertDialog.getLatestDialog() != dialog));
		assertEquals(0, Business.get_all_businesses().size());
	}

	@Test
	public void downloads_that_fail_give_null() throws Exception {
		Business none = new Business();
		none.set_id_technical("nosuch");
		none.set_last_refreshed(new java.util.Date());
		// The slots start at non-null values, so the wait can tell a callback that delivered null
		// or FALSE from one that never ran.
		Object[] got = { "", "" };
		new APIGateway().download_image(none, (r, s) -> got[0] = r, 100);
		new APIGateway().check_must_refresh_business(none, (r, s) -> got[1] = r);
		assertTrue(wait_until(() -> got[0] == null && got[1] == Boolean.FALSE));
	}

	// HELPERS

	/** Scans the URL on the main screen; gives the intent of the business screen it opens. */
	static Intent scan_card(BusinessAndMeActivity main, String url) throws Exception {
		scan(main, url);
		return next(main, ShowBusinessActivity.class.getName());
	}

	static ShowBusinessActivity show(Intent intent) throws Exception {
		// The screen's downloads are waited out, so its views are filled when it returns.
		ShowBusinessActivity screen = Robolectric.buildActivity(ShowBusinessActivity.class, intent).setup().get();
		settle();
		return screen;
	}

	/** Ids of the cards listed on the main screen, in order. */
	static List<String> listed(BusinessAndMeActivity main) {
		List<String> ids = new ArrayList<String>();
		ViewGroup cards = main.findViewById(R.id.cards_scrolview);
		// Only children tagged with a String count as cards, and any other child of the scroll
		// view is skipped.
		for (int i = 0; i < cards.getChildCount(); i++)
			if (cards.getChildAt(i).getTag() instanceof String)
				ids.add((String) cards.getChildAt(i).getTag());
		return ids;
	}

	static View delete_button(BusinessAndMeActivity main, String id) {
		View card = main.findViewById(R.id.cards_scrolview).findViewWithTag(id);
		// The path to the button is fixed: the card's first child, that child's second child, then
		// its first child, so a change to the card row's layout breaks this helper.
		ViewGroup inner = (ViewGroup) ((ViewGroup) card).getChildAt(0);
		return ((ViewGroup) inner.getChildAt(1)).getChildAt(0);
	}

	static int rows(String table, String business_id) {
		SQLiteDatabase db = APIGateway.get_current_read_db();
		// The business table is matched on id_technical and every other table on business_id; the
		// table name is joined into the SQL and only the id is bound.
		try (Cursor c = db.rawQuery("select count(*) from " + table + " where " + (table.equals("business") ? "id_technical" : "business_id") + "=?", new String[] { business_id })) {
			c.moveToFirst();
			return c.getInt(0);
		}
		finally {
			db.close();
		}
	}

	/** How many requests of the stand-in servers' log hold the text. */
	static int server_log(String text) throws Exception {
		int n = 0;
		// The path is relative, so the tests must run from the directory whose
		// target/stubs/servers.log the servers write.
		for (String line : Files.readAllLines(Paths.get("target/stubs/servers.log")))
			if (line.contains(text))
				n++;
		return n;
	}
}
