// Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves. It draws no map tiles (no
// renderer is rebuilt): a plain grey area on which each overlay draws itself around the centre point.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
	GeoPoint center;
	int zoom;
	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		setBackgroundColor(Color.rgb(200, 200, 200));
	}

	public MapController getController() { return controller; }
	public List<Overlay> getOverlays() { return overlays; }
	public GeoPoint getMapCenter() { return center; }
	public int getZoomLevel() { return zoom; }

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Each overlay is drawn once with shadow false, while Google Maps v1 draws a shadow pass
		// first.
		for (Overlay overlay : overlays)
			overlay.draw(canvas, this, false);
	}
}
