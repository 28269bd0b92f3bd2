// Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves: keeps the map's centre and zoom.
package com.google.android.maps;

public class MapController {
	private final MapView map_view;

	MapController(MapView map_view) {
		this.map_view = map_view;
	}

	public void setCenter(GeoPoint point) {
		map_view.center = point;
		map_view.invalidate();
	}

	/**
	 * The level is stored unclamped, while Google Maps v1 clamps it.
	 */
	public int setZoom(int level) {
		map_view.zoom = level;
		map_view.invalidate();
		return level;
	}
}
