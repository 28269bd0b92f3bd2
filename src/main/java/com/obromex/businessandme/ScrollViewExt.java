/*
 * Adds a scroll-listener hook to ScrollView.
 */
package com.obromex.businessandme;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports every scroll change to its ScrollViewListener.
 */
public class ScrollViewExt extends ScrollView {
	private ScrollViewListener scroll_view_listener = null;

	public ScrollViewExt(Context context) {
		super(context);
	}

	public ScrollViewExt(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void set_scroll_view_listener(ScrollViewListener listener) {
		scroll_view_listener = listener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		// ScrollView's own handling runs first. The listener then gets the new and old offsets;
		// for example, y 120 and oldy 80 after a 40-pixel scroll down.
		super.onScrollChanged(x, y, oldx, oldy);
		if (scroll_view_listener != null)
			scroll_view_listener.onScrollChanged(this, x, y, oldx, oldy);
	}
}
