/*
 * Map overlay that places one balloon marker at a business's location, titled with its name and
 * address. The constructor converts the coordinates to the integer microdegree form that GeoPoint
 * takes and adds the item through addOverlay. addOverlay calls populate so the base overlay
 * rebuilds its items through createItem and size.
 */
package com.obromex.businessandme;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class MapVisualisationOverlay extends BalloonItemizedOverlay<OverlayItem> {
	
	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	Context context;
	private Business business;
	
	public MapVisualisationOverlay(Drawable default_marker, Business business, MapView mv) {
		super(boundCenterBottom(default_marker), mv);
		context = mv.getContext();
		float lat = business.get_lat();
		float lon = business.get_lon();
		
		this.business = business;
		
		// Multiplying by 1E6 and truncating gives microdegrees; for example latitude 51.5 becomes
		// 51500000.
		GeoPoint point = new GeoPoint((int) (lat*1E6), (int) (lon*1E6));
		
		OverlayItem overlayItem = new OverlayItem(point, business.get_name(), business.get_address());
		overlayItem.setMarker(default_marker);
		addOverlay(overlayItem);
	}

	/**
	 * Balloon taps are consumed and trigger no further action.
	 */
	@Override
	protected boolean onBalloonTap(int index) {

		return true;
	}
	
	private static final int TOUCH_DOWNTIME = 3000;

	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}
	
	private long downTime = 0;
	private long upTime = 0;

	@Override
	public int size() {
		return mOverlays.size();
	}

}
