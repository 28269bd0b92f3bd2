/*
 * Robolectric tests that give the device a simulated GPS fix and then drive the app's screens: the
 * nearby-place panel on the main screen, the full search list, a place's business card and its
 * contacts. They check both what the views show and what Business keeps. Each test starts the app
 * with start_app and polls with wait_until, both inherited from AppTest. restart clears the
 * statics that outlive an activity, so a second start must read the card back from storage. tap
 * calls settle after every click, so the next step sees the screen that click opened.
 */
package com.obromex.businessandme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Foursquare places (jobs 4, 5 and 12) from the stand-in of stubs/servers/foursquare.py, whose
 * venues lie around the app's default location.
 */
public class FoursquareTest extends AppTest {
	private static final String CAFE = "Corner Cafe Vitosha";

	@Test
	public void nearby_places_are_shown_listed_and_kept_as_a_card() throws Exception {
		// The fix is given before start_app, so the panel can look places up on its very first
		// start; the panel test below gives it afterwards instead.
		located_at(42.68095, 23.32620);
		BusinessAndMeActivity main = start_app();
		View root = main.getWindow().getDecorView();
		// Both entries must show the downloaded photo rather than the placeholder; the third place
		// is absent from the panel yet appears in the full list below.
		assertTrue(wait_until(() -> photo_shown(root, CAFE) && photo_shown(root, "Paper Lantern Bookshop")));
		assertNull(find(root, "Green Leaf Bakery"));

		tap(root, "Show more places");
		SearchActivity search = opened(main, SearchActivity.class);
		assertTrue(wait_until(() -> names(search).size() == 3));
		assertEquals("[" + CAFE + ", Paper Lantern Bookshop, Green Leaf Bakery]", names(search).toString());

		// root still belongs to the main screen, so this tap reaches the panel's cafe entry, not
		// the search screen's row.
		tap(root, CAFE);
		opened(main, ShowBusinessActivity.class);
		// Four details must arrive and the card must reach the server's external API before the
		// restart below reads it back.
		assertTrue(wait_until(() -> Business.get_existing_business("fs_51a1c0de498e3b5f0a6b1001").get_details().size() == 4));
		assertTrue(wait_until(() -> get("http://www.bizcards.example/api/external").contains("\"fs_51a1c0de498e3b5f0a6b1001\"")));

		// After restart a fresh main activity rebuilds the panel, so the card opened here comes
		// from what was stored, not from memory.
		tap(restart().getWindow().getDecorView(), CAFE);
		ShowBusinessActivity card = opened(BusinessAndMeActivity.instance, ShowBusinessActivity.class);
		String description = text(card, R.id.business_description_label);
		// The description is also the assertion's message, so a failure prints the text that did
		// not match.
		assertTrue(description, description.startsWith("Cafe;") && description.contains("* Quiet tables upstairs in the morning."));
		assertNotNull(((ImageView) card.findViewById(R.id.business_image)).getDrawable());
		assertNotNull(find(card.getWindow().getDecorView(), "http://www.cornercafe.example"));
		assertNotNull(find(card.getWindow().getDecorView(), "Foursquare"));
		ViewGroup pages = (ViewGroup) card.findViewById(R.id.details_buttons_container);
		// Counts the detail page buttons whose first child is an image; two of the pages carry
		// pictures.
		int images = 0;
		for (int i = 0; i < pages.getChildCount(); i++)
			if (((ViewGroup) pages.getChildAt(i)).getChildAt(0) instanceof ImageView)
				images++;
		assertEquals(2, images);
	}

	@Test
	public void a_place_without_tips_or_foursquare_link_opens_as_a_card() throws Exception {
		located_at(42.688, 23.33);
		View root = start_app().getWindow().getDecorView();
		// Only the name is asserted on this card, since this place brings no tips or link to show.
		assertTrue(wait_until(() -> find(root, "Hilltop Gym") != null));
		tap(root, "Hilltop Gym");
		ShowBusinessActivity card = opened(BusinessAndMeActivity.instance, ShowBusinessActivity.class);
		assertEquals("Hilltop Gym", text(card, R.id.business_name_label));
		assertNotNull(Business.get_existing_business("fs_51a1c0de498e3b5f0a6b1004"));
	}

	@Test
	public void panel_shows_a_fix_that_comes_after_the_start_and_says_when_no_place_is_in_range() throws Exception {
		// Permission is granted before start_app so the main screen can ask for fixes; the fix
		// itself arrives only after the screen is up.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		BusinessAndMeActivity main = start_app();
		located_at(42.69900, 23.31000);
		// Both conditions are needed: non-null waits past the moment before any answer, and empty
		// fails if places were found.
		assertTrue(wait_until(() -> main.get_foursquare_businesses() != null && main.get_foursquare_businesses().isEmpty()));
		assertNotNull(find(main.getWindow().getDecorView(), "There are no places around you."));
	}

	@Test
	public void search_lists_places_below_the_servers_hits() throws Exception {
		// At the default location the server's own search hit is listed first and the nearby place
		// below it.
		located_at(BusinessAndMeActivity.LAT, BusinessAndMeActivity.LON);
		BusinessAndMeActivity main = start_app();
		main.findViewById(R.id.search_button).performClick();
		SearchActivity search = opened(main, SearchActivity.class);
		((EditText) search.findViewById(R.id.search_box)).setText("Corner Cafe");
		assertTrue(wait_until(() -> names(search).size() == 2));
		assertEquals("[Corner Cafe, " + CAFE + "]", names(search).toString());

		ListView list = search.findViewById(R.id.tv);
		// getView builds a fresh row for position 1, the nearby place; clicking it sets the search
		// screen's result.
		list.getAdapter().getView(1, null, list).performClick();
		// Robolectric does not pass a finished activity's result back on its own, so it is handed
		// to the main screen by hand, as onActivityResult would receive it.
		shadowOf(main).receiveResult(search.getIntent(), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		opened(main, ShowBusinessActivity.class);
		assertEquals(CAFE, BusinessAndMeActivity.get_current_business().get_name());
	}

	@Test
	public void contacts_of_a_place_take_a_phone_and_an_email() throws Exception {
		located_at(42.68095, 23.32620);
		View root = start_app().getWindow().getDecorView();
		assertTrue(wait_until(() -> find(root, CAFE) != null));
		tap(root, CAFE);
		ContacsActivity contacts = open_contacts();
		// enter appends, so the leading comma separates the typed number from whatever the field
		// already holds; after the restart both numbers must show.
		enter(contacts, "Add phone number", ", +359 88 123 4567");
		enter(contacts, "Add email", "hello@cornercafe.example");

		tap(restart().getWindow().getDecorView(), CAFE);
		View screen = open_contacts().getWindow().getDecorView();
		assertNotNull(find(screen, "+35925550101"));
		assertNotNull(find(screen, "+359 88 123 4567"));
		assertNotNull(find(screen, "hello@cornercafe.example"));
	}

	/** Gives the device a location fix. */
	private static void located_at(double lat, double lon) {
		Context app = RuntimeEnvironment.getApplication();
		// Permission is granted on every call, so a test may call this before or after start_app.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		// The shadow manager keeps this as the last known GPS fix and passes it to listeners
		// already registered.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}

	/** The app starts again: its statics are gone, its database stays. */
	private static BusinessAndMeActivity restart() throws Exception {
		// Clearing the instance, the current business and both database handles makes start_app
		// build new ones, as a new process would; the stored data stays.
		BusinessAndMeActivity.instance = null;
		BusinessAndMeActivity.set_current_business(null);
		APIGateway.set_current_read_db(null);
		APIGateway.set_current_write_db(null);
		return start_app();
	}

	/** Waits for the business the main screen opens and opens its contacts. */
	private static ContacsActivity open_contacts() throws Exception {
		// opened waits for the business screen that the previous tap on the main screen started.
		Activity business = opened(BusinessAndMeActivity.instance, ShowBusinessActivity.class);
		business.findViewById(R.id.contacts_button).performClick();
		return opened(business, ContacsActivity.class);
	}

	/** Taps a button of the contacts screen, types at the end of its dialog's field and taps OK. */
	private static void enter(ContacsActivity contacts, String button, String text) throws Exception {
		tap(contacts.getWindow().getDecorView(), button);
		// Every dialog shown so far is listed, closed ones too; only a dialog still showing and
		// holding an EditText gets the text.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			EditText field = (EditText) find(dialog.getWindow().getDecorView(), v -> v instanceof EditText);
			if (dialog.isShowing() && field != null) {
				field.append(text);
				((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
		}
		settle();
	}

	/** Whether the panel shows the place with its downloaded photo (320 px wide, the placeholder is 160). */
	private static boolean photo_shown(View root, String name) {
		View label = find(root, name);
		if (label == null)
			return false;
		ImageView photo = (ImageView) ((ViewGroup) label.getParent()).getChildAt(0);
		return ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 320;
	}

	/** Taps the nearest view around the visible text that listens for taps. */
	private static void tap(View root, String text) throws Exception {
		View v = find(root, text);
		// The text must already be shown: if find gives null, the loop throws on its first check.
		while (!v.hasOnClickListeners())
			v = (View) v.getParent();
		v.performClick();
		settle();
	}
}
