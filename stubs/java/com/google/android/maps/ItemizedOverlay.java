// Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves: a list of markers that a
// subclass hands over through size() and createItem(); each is drawn at the map's centre with its marker.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable default_marker;
	private final ArrayList<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable default_marker) {
		this.default_marker = default_marker;
	}

	protected static Drawable boundCenterBottom(Drawable marker) {
		int w = marker.getIntrinsicWidth(), h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++)
			items.add(createItem(i));
	}

	public Item getItem(int i) { return items.get(i); }

	@Override
	public void draw(Canvas canvas, MapView map_view, boolean shadow) {
		for (Item item : items) {
			Drawable marker = item.getMarker(0) != null ? item.getMarker(0) : default_marker;
			if (marker == null)
				continue;
			if (marker.getBounds().isEmpty())
				boundCenterBottom(marker);
			canvas.save();
			// This stub draws every marker at the map's centre, whereas the real overlay draws
			// each at its item's point projected onto the screen.
			canvas.translate(map_view.getWidth() / 2f, map_view.getHeight() / 2f);
			marker.draw(canvas);
			canvas.restore();
		}
	}
}
