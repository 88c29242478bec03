/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves.
 * Only the members this project calls; no map tiles are drawn.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * Keeps the items that createItem gives, draws their markers at their points and hands a tap on a
 * marker to onTap.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final ArrayList<Item> items = new ArrayList<Item>();

	/**
	 * The default marker is ignored here, so items without their own marker are neither drawn nor
	 * tappable; the library draws those items with this marker.
	 */
	public ItemizedOverlay(Drawable defaultMarker) {
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) items.add(createItem(i));
	}

	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) return;
		for (Item item : items) {
			Drawable marker = item.getMarker();
			if (marker == null) continue;
			Point p = mapView.getProjection().toPixels(item.getPoint(), null);
			canvas.save();
			canvas.translate(p.x, p.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}

	/** The topmost marker whose bounds, placed at its point, hold the tap. */
	@Override
	boolean tap(int x, int y, MapView mapView) {
		for (int i = items.size() - 1; i >= 0; i--) {
			Item item = items.get(i);
			if (item.getMarker() == null) continue;
			Point p = mapView.getProjection().toPixels(item.getPoint(), null);
			if (item.getMarker().getBounds().contains(x - p.x, y - p.y)) return onTap(i);
		}
		return false;
	}
}
