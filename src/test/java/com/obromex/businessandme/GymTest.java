/*
 * Robolectric tests for the gym screen that a scanned namespace opens: its home rows, the profile
 * login, joining classes from the schedule, the booking form, and the error dialog for namespaces
 * that cannot be downloaded. Every check builds its rows fresh from the list adapter at fixed
 * positions. The home tab uses ROW_ constants and the other tabs use plain indexes. login drives
 * LoginActivity and passes its result back by hand. book_form builds on login, and each step
 * relies on the server state and statics the step before it left.
 */
package com.obromex.businessandme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.android.maps.MapView;

import java.time.Duration;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 14 to 17: the gym screen of a scanned namespace (stand-in: stubs/servers/fitness.py). */
public class GymTest extends AppTest {

	/** Scans namespace=ironhouse on the main screen and opens the gym screen it starts. */
	private static ShowGymRealmBusinessActivity open_gym() throws Exception {
		return open_gym("ironhouse");
	}

	/**
	 * scan hands the main screen a result of the form namespace=<name>; opened waits for the gym
	 * screen that result starts.
	 */
	private static ShowGymRealmBusinessActivity open_gym(String namespace) throws Exception {
		BusinessAndMeActivity main = start_app();
		scan(main, "namespace=" + namespace);
		return opened(main, ShowGymRealmBusinessActivity.class);
	}

	private static View row(ShowGymRealmBusinessActivity gym, int position) {
		// A null convertView makes getView inflate a new row on each call, so a row is fetched
		// again after the data changes instead of being kept.
		return gym.list_view.getAdapter().getView(position, null, gym.list_view);
	}

	private static void tab(ShowGymRealmBusinessActivity gym, int button) {
		// The tab buttons live in the menu row; choosing one changes what the rows below it show.
		row(gym, GymRealmBusinessAdapter.ROW_MENU).findViewById(button).performClick();
	}

	/** Profile tab, login button, LoginActivity with these credentials; gives the login screen after its answer. */
	private static LoginActivity login(ShowGymRealmBusinessActivity gym, String password) throws Exception {
		tab(gym, R.id.profile_button);
		// On the profile tab row 2 holds the login button, or the profile with memberships and
		// visits once logged in.
		row(gym, 2).findViewById(R.id.login_button).performClick();
		// next takes the intent the gym screen started, and the login activity is built from it by
		// hand, since Robolectric launches nothing on its own.
		Intent intent = next(gym, LoginActivity.class.getName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		((EditText) login.findViewById(R.id.username_text)).setText("anna@example.com");
		((EditText) login.findViewById(R.id.password_text)).setText(password);
		// Reset so the wait below tells a new toast from one left by an earlier login.
		ShadowToast.reset();
		login.findViewById(R.id.login_button).performClick();
		// Either outcome ends the wait: a finishing activity means success, a toast means an
		// error.
		assertTrue(wait_until(() -> login.isFinishing() || ShadowToast.getTextOfLatestToast() != null));
		if (login.isFinishing())
			shadowOf(gym).receiveResult(intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		return login;
	}

	@Test
	public void home_shows_the_gym_which_stays_listed_after_a_restart() throws Exception {
		ShowGymRealmBusinessActivity gym = open_gym();
		Business b = BusinessAndMeActivity.get_current_business();
		// Photo, cover and three details arrive by separate downloads, so all of them are awaited
		// before any row is read.
		assertTrue(wait_until(() -> b.get_photo() != null && b.get_gym_realm_info().get_cover() != null && b.get_details().size() == 3));
		View logo = row(gym, GymRealmBusinessAdapter.ROW_LOGO_TITLE);
		assertEquals("Iron House Fitness", text(logo, R.id.business_name_label));
		assertNotNull(((ImageView) logo.findViewById(R.id.business_logo_image)).getDrawable());
		assertNotNull(((ImageView) logo.findViewById(R.id.business_cover_image)).getDrawable());
		View in_gym = row(gym, GymRealmBusinessAdapter.ROW_IN_THE_GYM_NOW);
		assertTrue(wait_until(() -> text(in_gym, R.id.in_gym_now_label).equals("In the gym now: 2")));
		assertTrue(text(row(gym, GymRealmBusinessAdapter.ROW_ABOUT), R.id.about_label).startsWith("Two halls in the city"));
		assertEquals("Mon-Fri 06:30-22:00, Sat-Sun 09:00-20:00", text(row(gym, GymRealmBusinessAdapter.ROW_WORKING_TIME), R.id.working_hours_label));

		LinearLayout gallery = (LinearLayout) row(gym, GymRealmBusinessAdapter.ROW_GALLERY).findViewById(R.id.work_panel);
		assertEquals(3, gallery.getChildCount());
		gallery.getChildAt(0).performClick();
		ImageView full = opened(gym, GymRealmImageViewActivity.class).findViewById(R.id.image_box);
		// The gallery's first item opens the image viewer, whose bitmap must be the 200-px-high
		// downloaded one.
		assertEquals(200, ((BitmapDrawable) full.getDrawable()).getBitmap().getHeight());

		// Opening the gym also subscribes the device to its pushes, as the server's record shows.
		assertTrue(get(AppServerTest.SERVER + "/api/push").contains("\"BusinessId\": \"ironhouse\", \"Action\": \"Subscribe\""));

		View location = row(gym, GymRealmBusinessAdapter.ROW_LOCATION);
		MapView map = (MapView) location.findViewById(R.id.mapview);
		MapVisualisationOverlay marker = (MapVisualisationOverlay) map.getOverlays().get(0);
		// Compared in microdegrees with a tolerance of 10, so 42.6951 becomes 42695100 and small
		// rounding in the conversion passes.
		assertEquals(42695100, marker.getItem(0).getPoint().getLatitudeE6(), 10);
		assertEquals(23321900, map.getMapCenter().getLongitudeE6(), 10);
		location.findViewById(R.id.directions_button).performClick();
		Intent maps = shadowOf(gym).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, maps.getAction());
		// The directions button starts a plain VIEW intent with the coordinates in decimal
		// degrees.
		assertEquals("http://maps.google.com/maps?q=42.6951,23.3219", maps.getDataString());

		// a restart: fresh statics, the same device storage
		BusinessAndMeActivity.instance = null;
		// Only the main instance and current business are cleared, not the database handles,
		// before the cards are rebuilt.
		BusinessAndMeActivity.set_current_business(null);
		ViewGroup cards = (ViewGroup) start_app().findViewById(R.id.cards_scrolview);
		// The card is found by its tag, the namespace, among the main screen's card views.
		assertNotNull(BusinessAndMeActivity.get_view_by_tag_in_parent("ironhouse", cards));
	}

	@Test
	public void profile_logs_in_shows_memberships_and_visits_and_logs_out() throws Exception {
		ShowGymRealmBusinessActivity gym = open_gym();
		// A wrong password keeps LoginActivity open with the error toast; the second call then
		// succeeds on the same gym screen.
		assertFalse(login(gym, "anna").isFinishing());
		assertEquals("Wrong username or password", ShadowToast.getTextOfLatestToast());
		assertTrue(login(gym, "anna-pass").isFinishing());
		// Visits and memberships fill from separate answers, so the row is rebuilt on each poll
		// until both hold two children.
		assertTrue(wait_until(() -> ((ViewGroup) row(gym, 2).findViewById(R.id.past_checkins_container)).getChildCount() == 2
				&& ((ViewGroup) row(gym, 2).findViewById(R.id.memberships_container)).getChildCount() == 2));
		View profile = row(gym, 2);
		assertEquals("anna@example.com", text(profile, R.id.logged_as_label));
		View card = ((ViewGroup) profile.findViewById(R.id.memberships_container)).getChildAt(0);
		assertEquals("Monthly card", text(card, R.id.service_name_text));
		assertEquals("Visits: 30", text(card, R.id.visits_text));
		View visit = ((ViewGroup) profile.findViewById(R.id.past_checkins_container)).getChildAt(0);
		assertEquals("Free workout", text(visit, R.id.visit_name_text));
		// After logout the profile row falls back to the login button.
		profile.findViewById(R.id.logout_button).performClick();
		assertNotNull(row(gym, 2).findViewById(R.id.login_button));
	}

	@Test
	public void schedule_lists_classes_by_day_and_joins_and_leaves() throws Exception {
		ShowGymRealmBusinessActivity gym = open_gym();
		tab(gym, R.id.schedule_button);
		// tomorrow: yoga, spinning; in 2 days: pilates; in 4 days: boxing (private and later classes left out)
		assertTrue(wait_until(() -> gym.list_view.getAdapter().getCount() == 2 + 3 + 4));
		// The nine rows are two fixed rows, then headers and classes: 2 tomorrow, 3 yoga, 4
		// spinning, 5 the day after next, 6 pilates, 7 the fourth day, 8 boxing; a header has a
		// title but no join button, as row 5 shows.
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, 1);
		assertEquals(VisualEffectsService.date_to_display_string(day.getTime()), text(row(gym, 2), R.id.schedule_title_text));
		assertEquals("Morning yoga", text(row(gym, 3), R.id.schedule_title_text));
		assertEquals("Spinning", text(row(gym, 4), R.id.schedule_title_text));
		assertNotNull(row(gym, 5).findViewById(R.id.schedule_title_text));
		assertNull(row(gym, 5).findViewById(R.id.join_button));

		row(gym, 4).findViewById(R.id.join_button).performClick();
		// Without a login, join shows this dialog instead of asking the server.
		assertEquals("You must be logged in to join a class.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// login leaves the profile tab selected, so the schedule tab is chosen again before rows
		// are read.
		login(gym, "anna-pass");
		tab(gym, R.id.schedule_button);
		assertEquals("Attending: 0", text(row(gym, 4), R.id.people_text));
		row(gym, 4).findViewById(R.id.join_button).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to join this class?", shadowOf(ask).getMessage());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The label turns to Leave only after the server answers, so it is polled.
		assertTrue(wait_until(() -> text(row(gym, 4), R.id.join_button).equals("Leave")));
		assertEquals("Attending: 1", text(row(gym, 4), R.id.people_text));

		// Clicking again leaves the class through the same confirm dialog.
		row(gym, 4).findViewById(R.id.join_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(wait_until(() -> text(row(gym, 4), R.id.join_button).equals("Join")));
		assertEquals("Attending: 0", text(row(gym, 4), R.id.people_text));

		// a full class refuses
		ShadowToast.reset();
		// Row 8 is boxing, already at two attendees; the server refuses, the app shows the toast
		// "failure", and the row keeps its button and count.
		row(gym, 8).findViewById(R.id.join_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(wait_until(() -> "failure".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("Join", text(row(gym, 8), R.id.join_button));
		assertEquals("Attending: 2", text(row(gym, 8), R.id.people_text));
	}

	@Test
	public void an_unknown_namespace_or_a_gym_without_working_time_shows_the_download_error() throws Exception {
		BusinessAndMeActivity main = start_app();
		// Each scan result goes straight to onActivityResult as the scanner would return it; the
		// dialog shadow is reset so each pass waits for its own dialog.
		for (String namespace : new String[] { "nowhere", "corner" }) {
			ShadowAlertDialog.reset();
			main.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "namespace=" + namespace));
			assertTrue(namespace, wait_until(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
			assertEquals("The business could not be downloaded.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		}
		// Drains every activity the main screen started and checks that none of them was the gym
		// screen.
		for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null;)
			assertNotEquals(new ComponentName(main, ShowGymRealmBusinessActivity.class), i.getComponent());
	}

	/** Logs in, opens the booking form from the book tab and lets its lists settle. */
	private static GymRealmBookActivity book_form(ShowGymRealmBusinessActivity gym) throws Exception {
		// The form needs a logged-in user, and row 2 of the book tab holds the button that opens
		// it.
		login(gym, "anna-pass");
		tab(gym, R.id.book_button);
		row(gym, 2).findViewById(R.id.book_button).performClick();
		GymRealmBookActivity book = opened(gym, GymRealmBookActivity.class);
		// settle lets the form's lists load; the toast is reset afterwards so tests see only
		// toasts from their own clicks.
		settle();
		ShadowToast.reset();
		return book;
	}

	/** Picks tomorrow in the date dialog of the form. */
	private static void pick_tomorrow(GymRealmBookActivity book) {
		book.findViewById(R.id.date_button).performClick();
		// The date dialog is the latest one shown; its own ok_button confirms the choice.
		Dialog picker = ShadowDialog.getLatestDialog();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, 1);
		((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.findViewById(R.id.ok_button).performClick();
	}

	@Test
	public void booking_lists_missing_fields_then_books() throws Exception {
		ShowGymRealmBusinessActivity gym = open_gym();
		GymRealmBookActivity book = book_form(gym);
		// With nothing filled in, the toast lists the missing fields one per line, and here only
		// Date is missing.
		book.findViewById(R.id.book_button).performClick();
		assertTrue(wait_until(() -> "Date\n".equals(ShadowToast.getTextOfLatestToast())));

		pick_tomorrow(book);
		((EditText) book.findViewById(R.id.phone_text)).setText("0888123456");
		// the gym screen's lists arrive again while the form is open: picking a gym still loads its areas
		book.async_operation_completed(null, GymRealmBookActivity.book_state_pad);
		settle();
		pick(book.findViewById(R.id.gym_spinner), 1); // booked before its areas arrive: with an area of the other gym
		book.findViewById(R.id.book_button).performClick();
		// Gym 1 is booked with an area of the other gym, so the booking fails while the new gym's
		// areas load.
		assertTrue(wait_until(() -> "Booking failed".equals(ShadowToast.getTextOfLatestToast())));
		Spinner areas = book.findViewById(R.id.area_spinner);
		// Position 1 becomes Pool once the chosen gym's areas arrive.
		assertTrue(wait_until(() -> "Pool".equals(areas.getItemAtPosition(1))));
		pick(areas, 1);
		book.findViewById(R.id.book_button).performClick();
		assertTrue(wait_until(() -> "Booking successful".equals(ShadowToast.getTextOfLatestToast())));
		// A successful booking closes the form.
		assertTrue(book.isFinishing());
		// the answers came before the wait dialog's 100 ms: it never shows
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		JSONObject booked = new JSONArray(get("http://api.fitness-backend.example/Bookings")).getJSONObject(0);
		// The server's first booking must carry GymID 2 and AreaID 22, joined into one string so a
		// single comparison checks both.
		assertEquals("2 22", booked.getString("GymID") + " " + booked.getString("AreaID"));
	}

	@Test
	public void a_gym_with_a_gallery_entry_without_picture_and_no_instructors_is_stored_and_books() throws Exception {
		ShowGymRealmBusinessActivity gym = open_gym("studio");
		// the gallery is stored once both entries are in, the one with an empty URL too
		assertTrue(wait_until(() -> Business.get_existing_business("studio").get_details().size() == 2));

		GymRealmBookActivity book = book_form(gym);
		pick_tomorrow(book);
		book.findViewById(R.id.book_button).performClick();
		// Only a date is picked: gym and area keep their first items, and the booking still
		// succeeds.
		assertTrue(wait_until(() -> "Booking successful".equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void memberships_are_answered_when_the_server_has_none_to_give() throws Exception {
		Object[] answer = { null };
		// Called directly for a namespace the server has nothing for; the callback must still run
		// with a non-null result, which the array cell carries out of the lambda.
		GymRealmAPIGateway.get_services("anna@example.com", "nowhere", (result, state) -> answer[0] = result);
		assertTrue(wait_until(() -> answer[0] != null));
	}

	/** Picks the spinner's item as a user would: the spinner tells its listener. */
	private static void pick(Spinner s, int position) {
		// The listener is called right after setSelection so the pick takes effect at once, with
		// the position also passed as the id and a null view.
		s.setSelection(position);
		s.getOnItemSelectedListener().onItemSelected(s, null, position, position);
	}
}
