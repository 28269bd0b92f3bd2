// Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves: a point in microdegrees.
package com.google.android.maps;

/**
 * Unlike the real GeoPoint, this stub has no equals or hashCode, so points compare by identity.
 */
public class GeoPoint {
	private final int latitude_e6;
	private final int longitude_e6;

	public GeoPoint(int latitude_e6, int longitude_e6) {
		this.latitude_e6 = latitude_e6;
		this.longitude_e6 = longitude_e6;
	}

	public int getLatitudeE6() { return latitude_e6; }
	public int getLongitudeE6() { return longitude_e6; }
}
