/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves.
 * Only the members this project calls; no map tiles are drawn.
 */
package com.google.android.maps;

import android.graphics.Point;

/** Converts map points to pixels of the MapView. */
public interface Projection {
	/**
	 * Only toPixels here; the library also offers fromPixels.
	 */
	Point toPixels(GeoPoint in, Point out);
}
