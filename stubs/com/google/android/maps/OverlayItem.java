/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves.
 * Only the members this project calls; no map tiles are drawn.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/** A point with a title, a snippet and a marker. */
public class OverlayItem {
	private final GeoPoint point;
	private final String title;
	private Drawable marker = null;

	/**
	 * The snippet is dropped, so unlike the library it cannot be read back.
	 */
	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public void setMarker(Drawable marker) {
		this.marker = marker;
	}

	Drawable getMarker() {
		return marker;
	}
}
