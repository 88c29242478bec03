/*
 * On click, animates the map to the currently selected marker's point.
 */
package com.selvalix.android;

import android.view.View;

final class MyLocationClickListener implements View.OnClickListener
{
	final CoreMapActivity activity;

	MyLocationClickListener(CoreMapActivity activity)
	{
		this.activity = activity;
	}

	public final void onClick(View arg0)
	{
		activity.mapView.getController().animateTo(CoreMapActivity.selectedMarker.getPoint());
	}
}
