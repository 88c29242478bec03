/*
 * On click, animates the activity's map to the position reported by the shared location overlay,
 * so the view pans to the current location.
 */
package com.selvalix.android;

import android.view.View;

final class CenterMapClickListener implements View.OnClickListener 
{
	final CoreMapActivity activity;
	
	CenterMapClickListener(CoreMapActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View v) 
	{
		this.activity.mapView.getController().animateTo(CoreMapActivity.locationOverlay.getMyLocation());
	}
}
