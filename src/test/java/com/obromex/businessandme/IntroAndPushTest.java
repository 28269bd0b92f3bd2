package com.obromex.businessandme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class IntroAndPushTest extends AppTest {

	@Test
	public void first_start_with_no_cards_opens_the_intro_once_and_the_logo_opens_it_again() throws Exception {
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
		pager.setCurrentItem(2);
		settle();
		assertEquals(2, pager.getCurrentItem());
		for (int i = 0; i < pager.getChildCount(); i++)
			assertNotNull(((ImageView) pager.getChildAt(i)).getDrawable());
	}
}
