package com.selvalix.mobile;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.widget.Toast;

import com.selvalix.android.CoreAndroid;
import com.selvalix.android.CoreDialogYesNo;

/**
 * Uses the Android standard API for getting GPS location.
 * Does not use "javax.microedition.location".
 */
public class GpsLocator extends GpsAbstract implements LocationListener {
	LocationManager locationManager = null;
	
	/** True when the GPS has been started. */
	public boolean active = false;
	
	/** Currently active GPS locator, or null if none is active. */
	public static GpsLocator current = null;
	
	/** True if the GPS was running when the application has been paused. */
	public static boolean wasRunning = false;
	
	/** @inheritDoc */
	@Override
	public final int distanceMeters(int fromLongitude, int fromLatitude, int toLongitude, int toLatitude) {
		// Flat-earth approximation, longitude difference scaled by the cosine of the latitude
		final double fromLatitudeN = (double)fromLatitude / 1000000d;
		// Dividing by 57.294 turns degree differences into radians for Math.cos and the radius
		// below.
		final double latDiff = ((double)toLatitude / 1000000d - fromLatitudeN) / 57.294002532958984d;
		final double longDiff = ((double)toLongitude / 1000000d - (double)fromLongitude / 1000000d) / 57.294002532958984d;
		final double fromLatitudeR = fromLatitudeN / 57.294002532958984d;
		int range = -1;
		try {
			final double cosLat = Math.cos(fromLatitudeR);
			// Multiplied by 6.378E06 to give meters; e.g. 1000 units of latitude (0.001 degree)
			// give about 111 m.
			final double dist = Math.sqrt(longDiff * longDiff * (cosLat * cosLat) + latDiff * latDiff) * 6.378E06;
			// Anything over 500 km, and any failure, returns -1, so callers must treat -1 as
			// unknown.
			range = (dist > 500000d) ? -1 : (int)dist;
		} catch (Exception ex) { }

		return range;
	}

	/**
	 * Restarts the GPS if it was running when paused.
	 */
	public static void resume() {
		// Does nothing until start has set current.
		if (current == null) return;
		if (wasRunning) {
			// Restarted silently so resuming shows no toast.
			current.startUpdates(true);
		}
	}

	/**
	 * Remembers whether the GPS is running and stops it.
	 */
	public static void pause() {
		if (current == null) return;
		// Must be read before stopUpdates, which always clears active.
		wasRunning = current.active;
		current.stopUpdates(true);
	}

	/**
	 * Starts GPS location updating.
	 */
	public final void start() {
		try {
			locationManager = (LocationManager)CoreAndroid.context.getSystemService(Context.LOCATION_SERVICE);
			Criteria cr = new Criteria();
			cr.setAccuracy(Criteria.ACCURACY_FINE);
			cr.setCostAllowed(true);
			cr.setPowerRequirement(Criteria.POWER_HIGH);
			cr.setSpeedRequired(false);
			cr.setAltitudeRequired(false);
			cr.setBearingRequired(false);
			startUpdates(true);
			// Reached even when GPS is disabled, because startUpdates catches its own errors, so
			// pause and resume can retry later.
			current = this;
		} catch (Exception ex) { }
	}

	/**
	 * Starts the GPS listener.
	 * @param silent True if any messages (toasts) should be suppressed.
	 */
	public final void startUpdates(boolean silent) {
		try {
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				// Updates at most every 1000 ms with no minimum distance, delivered to this
				// listener.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
				active = true;
				// Not cleared when updates stop or the provider is disabled.
				GameCanvas.gpsAvailable = true;
				// An empty localized string suppresses the toast; the same rule holds for every
				// toast here.
				if (!silent && (CoreDialogYesNo.localize("s-gps-on").length() > 0)) Toast.makeText(CoreAndroid.context, CoreDialogYesNo.localize("s-gps-on"), Toast.LENGTH_SHORT).show();
			} else {
				active = false;
				if (!silent && (CoreDialogYesNo.localize("s-gps-enable").length() > 0)) Toast.makeText(CoreAndroid.context, CoreDialogYesNo.localize("s-gps-enable"), Toast.LENGTH_LONG).show();
			}
		} catch (Exception ex) {
			if (!silent && (CoreDialogYesNo.localize("s-gps-err").length() > 0)) Toast.makeText(CoreAndroid.context, CoreDialogYesNo.localize("s-gps-err"), Toast.LENGTH_SHORT).show();
			active = false;
		}
	}

	/**
	 * Stops the GPS listener.
	 * @param silent True if any messages (toasts) should be suppressed.
	 */
	public final void stopUpdates(boolean silent) {
		try {
			// A failure here is ignored so the position is still cleared and active reset below.
			locationManager.removeUpdates(this);
		} catch (Exception ex) { }
		// Coordinates 0,0 with false mark the shown position as invalid.
		GameCanvas.updateGpsPosition(0, 0, false);
		if (!silent && (CoreDialogYesNo.localize("s-gps-off").length() > 0)) Toast.makeText(CoreAndroid.context, CoreDialogYesNo.localize("s-gps-off"), Toast.LENGTH_SHORT).show();
		active = false;
	}

	@Override
	public void onLocationChanged(Location location) {
		try {
			// Degrees become truncated microdegrees, the unit distanceMeters expects; e.g.
			// 50.0871234 becomes 50087123.
			GameCanvas.updateGpsPosition((int)(location.getLongitude() * 1000000d), (int)(location.getLatitude() * 1000000d), true);
		} catch (Exception ex) { GameCanvas.updateGpsPosition(0, 0, false); }
	}

	/**
	 * Enable and disable events are not acted on; startUpdates re-checks isProviderEnabled when
	 * resumed.
	 */
	@Override
	public void onProviderDisabled(String provider) { }

	@Override
	public void onProviderEnabled(String provider) { }

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Any status other than AVAILABLE invalidates the position until the next fix arrives.
		if (status != LocationProvider.AVAILABLE) GameCanvas.updateGpsPosition(0, 0, false);
	}
}
