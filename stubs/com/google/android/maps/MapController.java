/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves.
 * Only the members this project calls; no map tiles are drawn.
 */
package com.google.android.maps;

/** Moves and zooms its MapView. */
public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
		mapView.invalidate();
	}

	/**
	 * Jumps to the point at once, where the library animates the move.
	 */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	/** Zoom levels run from 1 to 21; returns the level set. */
	public int setZoom(int level) {
		mapView.zoom = Math.max(1, Math.min(21, level));
		mapView.invalidate();
		return mapView.zoom;
	}
}
