/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves.
 * Only the members this project calls; no map tiles are drawn.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a centre, a zoom level and the overlays, and draws the overlays. Its projection is
 * equirectangular: 256 * 2^zoom pixels span 360 degrees, centred on the view's middle.
 */
public class MapView extends View {
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);

	private final Projection projection = new Projection() {
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) out = new Point();
			double pixelsPerDegree = 256.0 * Math.pow(2, zoom) / 360.0;
			out.x = (int) Math.round(getWidth() / 2.0 + (in.getLongitudeE6() - center.getLongitudeE6()) / 1e6 * pixelsPerDegree);
			out.y = (int) Math.round(getHeight() / 2.0 - (in.getLatitudeE6() - center.getLatitudeE6()) / 1e6 * pixelsPerDegree);
			return out;
		}
	};

	/**
	 * The API key is ignored; the library needs a valid one to load map tiles.
	 */
	public MapView(Context context, String apiKey) {
		super(context);
	}

	/**
	 * Shows no zoom controls, unlike the library.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	public Projection getProjection() {
		return projection;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (Overlay overlay : overlays) overlay.draw(canvas, this, true);
		for (Overlay overlay : overlays) overlay.draw(canvas, this, false);
	}

	/** A tap goes to the overlays, topmost first. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only lifting a finger counts, as a tap; a drag does not pan the map as it does in the
		// library.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			for (int i = overlays.size() - 1; i >= 0; i--) {
				if (overlays.get(i).tap((int) event.getX(), (int) event.getY(), this)) break;
			}
		}
		return true;
	}
}
