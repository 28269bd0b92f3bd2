/*
 * Robolectric tests of the first-start intro pager and of push notifications. A broadcast stands
 * for an arriving push, and the app's GcmIntentService is then run by hand. The notification's
 * saved intent restarts the main screen, which should open the pushed card at its page. push is
 * the shared helper: it checks the shown notification and returns that intent.
 */
package com.obromex.businessandme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class IntroAndPushTest extends AppTest {

	@Test
	public void first_start_with_no_cards_opens_the_intro_once_and_the_logo_opens_it_again() throws Exception {
		// The first start finds no cards and starts the intro; the second start, on the same
		// storage, starts nothing, so the app must remember that the intro was shown.
		BusinessAndMeActivity first = start_app();
		Intent intro = shadowOf(first).getNextStartedActivity();
		assertEquals(IntroPagerActivity.class.getName(), intro.getComponent().getClassName());

		BusinessAndMeActivity second = start_app();
		assertNull(shadowOf(second).getNextStartedActivity());

		second.findViewById(R.id.logo_button).performClick();
		intro = shadowOf(second).getNextStartedActivity();
		IntroPagerActivity pager_activity = Robolectric.buildActivity(IntroPagerActivity.class, intro).setup().get();
		ViewPager pager = (ViewPager) pager_activity.findViewById(R.id.intro_pager);
		assertEquals(3, pager.getAdapter().getCount());
		// Moves to the last of three pages; settle lets the pager lay them out before each child's
		// image is checked.
		pager.setCurrentItem(2);
		settle();
		assertEquals(2, pager.getCurrentItem());
		for (int i = 0; i < pager.getChildCount(); i++)
			assertNotNull(((ImageView) pager.getChildAt(i)).getDrawable());
	}

	@Test
	public void a_push_shows_a_notification_that_opens_the_card_at_its_page_refreshed_first() throws Exception {
		BusinessAndMeActivity main = start_app();
		SharedPreferences preferences = main.getSharedPreferences(BusinessAndMeActivity.class.getSimpleName(), Context.MODE_PRIVATE);
		// Registration runs in the background, so the stored key is awaited; pn_app_version is
		// stored as 1 along with it.
		assertTrue(wait_until(() -> preferences.getString("push_notification_registration_key", null) != null));
		assertEquals(1, preferences.getInt("pn_app_version", 0));
		scan(main, AppServerTest.SERVER + "/url/b/card");
		next(main, ShowBusinessActivity.class.getName());
		// The card's JSON is fetched, renamed and posted back, so the server holds a newer card
		// than the app's copy.
		String json = get(AppServerTest.SERVER + "/url/b/card?fromApp=true").replace("Linden Print Studio", "Linden Print House");
		assertEquals(200, post(AppServerTest.SERVER + "/api/business/card", json));

		Intent opened = push("New prints are in", "card", "card-quote");
		BusinessAndMeActivity from_notification = Robolectric.buildActivity(BusinessAndMeActivity.class, opened).setup().get();
		Intent screen = next(from_notification, ShowBusinessActivity.class.getName());
		// The new name is already there once the card screen has started, so the card was
		// refreshed before it opened.
		assertEquals("Linden Print House", Business.get_existing_business("card").get_name());
		ShowBusinessActivity business = AppServerTest.show(screen);
		Intent page = next(business, ShowDetailsActivity.class.getName());
		// The business screen then starts the details page named in the push's p extra.
		assertEquals("card-quote", page.getStringExtra(ShowBusinessActivity.ID_TECHNICAL));
	}

	@Test
	public void a_push_for_an_unknown_card_shows_the_notification_and_opens_nothing() throws Exception {
		// Activities from the first start are cleared so the check below sees only what the
		// notification's start does.
		shadowOf(start_app()).clearNextStartedActivities();
		Intent opened = push("Hello", "nosuch", null);
		BusinessAndMeActivity from_notification = Robolectric.buildActivity(BusinessAndMeActivity.class, opened).setup().get();
		settle();
		assertNull(shadowOf(from_notification).getNextStartedActivity());

		push("Offer", "101", null);
		push("Offer", "102", null);
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(3, shadowOf(notifications).getAllNotifications().size()); // one each business, and "nosuch"'s
	}

	/** Delivers a push as the device would; gives the intent of the notification it shows. */
	private Intent push(String message, String business_id, String page_id) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The extras b and p carry the business and page ids; a null page id is put as a null
		// extra.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra(GcmIntentService.MESSAGE, message)
				.putExtra("b", business_id).putExtra("p", page_id));
		settle();
		// The broadcast only starts GcmIntentService; the service is built and onHandleIntent is
		// called directly, so the notification exists when the call returns.
		Intent service_intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), service_intent.getComponent().getClassName());
		Robolectric.buildService(GcmIntentService.class, service_intent).create().get().onHandleIntent(service_intent);
		List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// The newest notification is the last in the list.
		Notification notification = shown.get(shown.size() - 1);
		assertEquals(message, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The intent saved in the notification's PendingIntent is what tapping it would start.
		return shadowOf(notification.contentIntent).getSavedIntent();
	}
}
