// Stand-in for the map-view balloons library's BalloonItemizedOverlay, which no registry serves: an
// ItemizedOverlay whose tapped item is reported through onBalloonTap.
package com.obromex.businessandme;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/**
 * This stub does not override onTap, so taps show no balloon, unlike the library.
 */
public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {
	private final MapView map_view;

	public BalloonItemizedOverlay(Drawable default_marker, MapView map_view) {
		super(default_marker);
		this.map_view = map_view;
	}

	public MapView getMapView() { return map_view; }

	protected boolean onBalloonTap(int index) {
		return false;
	}
}
