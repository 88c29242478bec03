/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves.
 * Only the members this project calls; no map tiles are drawn.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/** Shows and reports the location that the LocationManager's GPS provider gives. */
public class MyLocationOverlay extends Overlay implements LocationListener {
	private final LocationManager locationManager;
	private GeoPoint myLocation = null;
	private Runnable firstFix = null;

	/**
	 * The map view is ignored.
	 */
	public MyLocationOverlay(Context context, MapView mapView) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean enableMyLocation() {
		try {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
			Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (last != null && myLocation == null) onLocationChanged(last);
			return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (RuntimeException e) {
			return false;
		}
	}

	public void disableMyLocation() {
		locationManager.removeUpdates(this);
	}

	/**
	 * Does nothing, as this stub never starts a compass.
	 */
	public void disableCompass() {
	}

	/** Runs now when a fix is known, else at the first fix; true when it ran now. */
	public boolean runOnFirstFix(Runnable runnable) {
		if (myLocation != null) {
			runnable.run();
			return true;
		}
		firstFix = runnable;
		return false;
	}

	public GeoPoint getMyLocation() {
		return myLocation;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || myLocation == null) return;
		Point p = mapView.getProjection().toPixels(myLocation, null);
		Paint paint = new Paint();
		// A plain dot stands for the location, where the library draws its own location marker.
		paint.setColor(0xFF2266DD);
		canvas.drawCircle(p.x, p.y, 6, paint);
	}

	public void onLocationChanged(Location location) {
		myLocation = new GeoPoint((int) (location.getLatitude() * 1e6), (int) (location.getLongitude() * 1e6));
		if (firstFix != null) {
			Runnable r = firstFix;
			firstFix = null;
			r.run();
		}
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
