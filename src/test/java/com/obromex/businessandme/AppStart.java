/*
 * Opens the app's main screen as a launch would, then waits about three seconds while idling the
 * main looper so background loads can post their results back. Afterwards it prints every visible
 * text or content description and saves a 480 by 800 PNG of the window. The view tree is measured
 * and laid out at that fixed size by hand before it is drawn into the bitmap.
 */
package com.obromex.businessandme;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): launches BusinessAndMeActivity as the device would, lets its looper
 * settle, prints the screen's visible texts and writes target/main-screen.png. It asserts nothing,
 * and is no test: surefire runs it only when named (-Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		ActivityController<BusinessAndMeActivity> controller = Robolectric.buildActivity(BusinessAndMeActivity.class).setup();
		// Thirty rounds of a 100 ms sleep followed by an idle give background threads time to post
		// to the main looper and get their posts handled.
		for (int i = 0; i < 30; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View root = controller.get().getWindow().getDecorView();
		System.out.println("Screen: " + controller.get().getClass().getSimpleName());
		print_texts(root);
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture of the screen: target/main-screen.png");
	}

	private static void print_texts(View view) {
		// A view that isn't VISIBLE hides itself and everything under it.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// A TextView with text prints its text; any other view prints its content description
		// instead, so image buttons show up too.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		else if (view.getContentDescription() != null)
			System.out.println("  [" + view.getClass().getSimpleName() + "] " + view.getContentDescription());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print_texts(((ViewGroup) view).getChildAt(i));
	}
}
