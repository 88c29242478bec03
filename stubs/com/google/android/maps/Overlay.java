/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves.
 * Only the members this project calls; no map tiles are drawn.
 */
package com.google.android.maps;

import android.graphics.Canvas;

/** Something drawn over the map; the MapView draws its overlays in order. */
public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** A tap at pixel x, y of the map; true when this overlay took it. */
	boolean tap(int x, int y, MapView mapView) {
		// The library hands taps to onTap(GeoPoint, MapView) instead.
		return false;
	}
}
