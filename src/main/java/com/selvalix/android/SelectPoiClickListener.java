/*
 * Opens the selected marker's target. The marker's kind is parsed as an integer and passed to the
 * loader. The map's center and zoom are stored in the GameCanvas slots for mapIndex, the marker's
 * detail is left in pendingTap, and the map activity finishes.
 */
package com.selvalix.android;

import android.view.View;

import com.selvalix.mobile.GameCanvas;
import com.selvalix.mobile.MidletApp;

final class SelectPoiClickListener implements View.OnClickListener
{
	final CoreMapActivity activity;

	SelectPoiClickListener(CoreMapActivity activity)
	{
		this.activity = activity;
	}

	public final void onClick(View arg0)
	{   
		int index = -1;
		try {
			index = Integer.parseInt(CoreMapActivity.selectedMarker.kind);
		} catch (Exception ignore) {}
		
		if (index != -1)
		{
			MidletApp.loader.navigate(index);
			GameCanvas.clearMapState();
			// These writes come after clearMapState, so the three entries hold the current view
			// once the handler returns.
			GameCanvas.savedX[CoreMapActivity.mapIndex] = activity.mapView.getMapCenter().getLongitudeE6();
			GameCanvas.savedY[CoreMapActivity.mapIndex] = activity.mapView.getMapCenter().getLatitudeE6();
			GameCanvas.zoomLevel[CoreMapActivity.mapIndex] = activity.mapView.getZoomLevel();
			CoreMapActivity.pendingTap = CoreMapActivity.selectedMarker.detail;
			CoreMapActivity.instance.finish();
		}
   	}
}
