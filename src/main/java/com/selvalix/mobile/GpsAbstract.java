package com.selvalix.mobile;

/**
 * Implementations take integer microdegrees; GpsLocator divides each coordinate by 1,000,000.
 */
public abstract class GpsAbstract {
	/**
	 * Returns approximate distance between two points.
	 * @param fromLon From longitude.
	 * @param fromLat From latitude.
	 * @param toLon To longitude.
	 * @param toLat To latitude.
	 * @return Distance in meters.
	 */
	public abstract int distanceMeters(int fromLon, int fromLat, int toLon, int toLat);
}
