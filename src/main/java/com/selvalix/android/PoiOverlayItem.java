/*
 * A map overlay item that carries extra point-of-interest data: kind, which other classes parse as
 * an integer; poiIndex, where -1 makes taps do nothing; and detail text.
 */
package com.selvalix.android;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public final class PoiOverlayItem extends OverlayItem
{
	private MarkerDrawable icon = null;
	public String kind = null;
	public int poiIndex = 0;
	public String detail = null;

	public PoiOverlayItem(GeoPoint point, String title, String snippet, String kind_, int index, String detail_)
	{
		super(point, title, snippet);
		kind = kind_;
		poiIndex = index;
		detail = detail_;
	}

	public final MarkerDrawable getIcon()
	{
		return icon;
	}

	@Override
	public final void setMarker(Drawable markerDrawable)
	{
		super.setMarker(markerDrawable);
		// Keeps the marker as a MarkerDrawable for getIcon, so only a MarkerDrawable may be passed
		// in; getIcon returns null until this is called.
		icon = (MarkerDrawable) markerDrawable; 
	}
}
