/*
 * Holds the points of interest shown on the map and gives each one a MarkerDrawable when it is
 * added. ItemizedOverlay reads the items back through size and createItem after each populate
 * call. A tap makes the tapped item the active marker and pushes its details into
 * CoreMapActivity's static info bar state.
 */
package com.selvalix.android;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.selvalix.mobile.GameCanvas;

import java.util.ArrayList;

public final class PoiOverlay extends ItemizedOverlay
{
	private Activity activity;

	private ArrayList items;

	public PoiOverlay(Activity activity_)
	{
		super(null);
		items = new ArrayList();

		activity = activity_;
	}

	public final void addItem(PoiOverlayItem item, int type, int icon)
	{
		// icon indexes GameCanvas.iconCodes, and that value becomes MarkerDrawable's iconIndex. -1
		// skips the extra icon.
		Drawable marker = new MarkerDrawable(type, icon != -1 ? GameCanvas.iconCodes[icon] : -1);
		int xx = marker.getIntrinsicWidth();
		// Puts the drawable's origin at the marker tip: width 20 and height 30 give bounds from
		// -10,-30 to 10,0.
		marker.setBounds(-(xx >> 1), -marker.getIntrinsicHeight(), xx >> 1, 0);
		item.setMarker(marker);
		items.add(item);
		// populate must follow every add so the base class rereads size and createItem.
		populate();
	}

	protected final OverlayItem createItem(int i)
	{
		return (OverlayItem) items.get(i);
	}

	@Override
	public final void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
		// Skips the shadow pass, so markers are drawn once and without shadows.
		if (! shadow) super.draw(canvas, mapView, shadow);
	}

	protected final boolean onTap(int index)
	{  
		PoiOverlayItem item = (PoiOverlayItem) items.get(index);
		
		// Items with poiIndex -1 are never selected, but the tap is still consumed by returning
		// true.
		if (item.poiIndex != -1)
		{
			// Keeps at most one marker in the active type 2; any previously active marker goes
			// back to type 1.
			for (PoiOverlayItem i : (ArrayList<PoiOverlayItem>) items) {
				if (i.equals(item)) i.getIcon().setType(2);
				else if (i.getIcon().getType() == 2) i.getIcon().setType(1);
			}
			item.getIcon().setType(2);
			CoreMapActivity.selectedMarker = item;
			CoreMapActivity.titleView.setText(item.getTitle());
			CoreMapActivity.scaleLabel.setText("-");
			CoreMapActivity.targetLongitude = item.getPoint().getLongitudeE6();
			CoreMapActivity.targetLatitude = item.getPoint().getLatitudeE6();
			CoreMapActivity.updateDistance(false);
			CoreMapActivity.infoBar.setVisibility(View.VISIBLE);
			// Slides the info bar down into place from one of its own heights above, over 150 ms.
			TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			anim.setDuration(150);
			CoreMapActivity.infoBar.startAnimation(anim);
			CoreMapActivity.refreshOnUiThread();
		}
		return true;
	}

	public final int size()
	{
		return items.size();
	}

}
