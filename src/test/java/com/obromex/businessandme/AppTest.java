package com.obromex.businessandme;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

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
		BusinessAndMeActivity.instance = null;
		BusinessAndMeActivity.set_current_business(null);
		BusinessAndMeActivity.lat = BusinessAndMeActivity.LAT;
		BusinessAndMeActivity.lon = BusinessAndMeActivity.LON;
		APIGateway.set_current_read_db(null);
		APIGateway.set_current_write_db(null);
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
			if (c.getResponseCode() != 200)
				return null;
			return new String(c.getInputStream().readAllBytes(), "UTF-8");
		}
		finally {
			c.disconnect();
		}
	}
}
