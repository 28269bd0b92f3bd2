/*
 * Shows the intro images in a swipeable pager.
 */
package com.obromex.businessandme;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * Pages through the app's intro, one IntroPageFragment a page.
 */
public class IntroPagerActivity extends FragmentActivity {
	/**
	 * The array's order is the page order, and getCount reads its length, so adding a drawable
	 * here adds a page.
	 */
	static final int[] PAGES = { R.drawable.intro_page_1, R.drawable.intro_page_2, R.drawable.intro_page_3 };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro_pager);

		ViewPager pager = (ViewPager) findViewById(R.id.intro_pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return PAGES.length;
			}

			@Override
			public Fragment getItem(int position) {
				// The image id goes in the arguments bundle so the fragment manager can rebuild
				// the fragment. FragmentPagerAdapter calls getItem only for pages it has not
				// already created.
				Bundle arguments = new Bundle();
				arguments.putInt(IntroPageFragment.IMAGE, PAGES[position]);
				IntroPageFragment page = new IntroPageFragment();
				page.setArguments(arguments);
				return page;
			}
		});
	}
}
