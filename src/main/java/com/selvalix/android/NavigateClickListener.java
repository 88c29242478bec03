package com.selvalix.android;

import android.view.View;
import com.selvalix.mobile.MidletApp;

final class NavigateClickListener implements View.OnClickListener
{
	final CoreMapActivity activity;
	
	NavigateClickListener(CoreMapActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View v) 
	{
		System.out.println("NAVIGATE");
		// Logs the selected marker as "longitude;latitude" in degrees, longitude first. A marker must
		// be selected, or this throws.
		MidletApp.showNavigationDialog(CoreMapActivity.instance, CoreMapActivity.selectedMarker.getPoint().getLongitudeE6() / 1000000.0+";"+CoreMapActivity.selectedMarker.getPoint().getLatitudeE6() / 1000000.0);
	}				
}
