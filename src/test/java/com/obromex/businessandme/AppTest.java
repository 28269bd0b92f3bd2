/*
 * Base for the Robolectric tests: a @Before step clears the app's static state and resets each
 * server, and static helpers drive the app from then on. Downloads run off the main thread and
 * post back to the main looper, so settle, wait_until and next all idle that looper in loops with
 * sleeps between the rounds. scan and next let a test play the barcode scanner and follow the
 * intents the app starts. opened, find and text then build and read the screens those intents lead
 * to.
 */
package com.obromex.businessandme;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Base of the tests: each starts from a fresh device (the app's statics cleared) and fresh
 * stand-in servers (stubs/servers, started by run-tests).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	@Before
	public void reset_app_and_servers() throws Exception {
		// The app's statics survive between tests in the same process, so the current business,
		// the instance, the location and both database handles are reset before each test.
		BusinessAndMeActivity.instance = null;
		BusinessAndMeActivity.set_current_business(null);
		BusinessAndMeActivity.lat = BusinessAndMeActivity.LAT;
		BusinessAndMeActivity.lon = BusinessAndMeActivity.LON;
		APIGateway.set_current_read_db(null);
		APIGateway.set_current_write_db(null);
		// Each host's /__reset clears that server's state; the status codes are not checked.
		for (String host : new String[] { "www.bizcards.example", "orders.example", "api.fitness-backend.example" })
			post("http://" + host + "/__reset", "");
		post("https://api.foursquare.com/__reset", "");
	}

	/** Starts the app from its launcher activity and lets its first requests settle. */
	protected static BusinessAndMeActivity start_app() throws Exception {
		ActivityController<BusinessAndMeActivity> controller = Robolectric.buildActivity(BusinessAndMeActivity.class).setup();
		settle();
		return controller.get();
	}

	/** Runs the main looper until the condition holds, for 10 s at the most. */
	protected static boolean wait_until(Callable<Boolean> condition) throws Exception {
		// 200 rounds with a 50 ms sleep make up the 10 s limit; the condition is checked right
		// after each idle, so the wait ends as soon as the looper has delivered what it waits for.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return true;
			Thread.sleep(50);
		}
		return false;
	}

	/** Runs the main looper while background work (downloads) finishes. */
	protected static void settle() throws Exception {
		// This is a fixed wait of about one second, with a last idle so that results posted during
		// the final sleep are handled too.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Posts to a stand-in server from the test itself; gives the status code. */
	protected static int post(String url, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.getOutputStream().write(body.getBytes("UTF-8"));
		int code = c.getResponseCode();
		c.disconnect();
		return code;
	}

	/** Gets a URL from a stand-in server; gives the body, or null for an error status. */
	protected static String get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Any final status other than 200 gives null instead of a body.
			if (c.getResponseCode() != 200)
				return null;
			return new String(c.getInputStream().readAllBytes(), "UTF-8");
		}
		finally {
			c.disconnect();
		}
	}

	/** Taps scan on the main screen, expects the scanner and hands it the URL as the scanner would. */
	protected static void scan(BusinessAndMeActivity main, String url) throws Exception {
		main.findViewById(R.id.scan_button).performClick();
		// The scan button must first start the scanner intent; the URL then comes back with
		// request code 0 under SCAN_RESULT.
		next(main, "com.google.zxing.client.android.SCAN");
		main.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", url));
	}

	/** Waits for the next activity the app started whose class or action is named; the others are skipped. */
	protected static Intent next(Activity a, String name) throws Exception {
		Intent[] found = { null };
		assertTrue(name, wait_until(() -> {
			// Started intents are taken off the queue until one matches, so the non-matching ones
			// are used up and a later call can't find them.
			for (Intent i; found[0] == null && (i = shadowOf(a).getNextStartedActivity()) != null;)
				if (name.equals(i.getAction()) || i.getComponent() != null && name.equals(i.getComponent().getClassName()))
					found[0] = i;
			return found[0] != null;
		}));
		return found[0];
	}

	/** Waits for the activity of that class that the given one starts, and builds it as Android would. */
	protected static <T extends Activity> T opened(Activity from, Class<T> cls) throws Exception {
		return Robolectric.buildActivity(cls, next(from, cls.getName())).setup().get();
	}

	/** The first visible view that shows the text, or null. */
	protected static View find(View root, String text) {
		// The whole text must match exactly, case included.
		return find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
	}

	/** The first visible view that is wanted, or null. */
	protected static View find(View view, Predicate<View> wanted) {
		// A view that isn't VISIBLE hides its whole subtree from the search.
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (wanted.test(view))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), wanted);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Text of the TextView with the id inside the view. */
	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Text of the TextView with the id on the screen. */
	protected static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** Names of the businesses the search screen lists, in order. */
	protected static List<String> names(SearchActivity search) {
		List<String> names = new ArrayList<String>();
		ListView list = search.findViewById(R.id.tv);
		// A list that has no adapter yet gives an empty list.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			names.add(((Business) list.getAdapter().getItem(i)).get_name());
		return names;
	}
}
