/*
 * Dismiss handler that, for type 3, first stores the FOCUS setting "SMS_ER". It then navigates the
 * loader to the item found from the pending item's focus script, but only when the loader, its
 * page and the pending item all exist. Every other type only dismisses.
 */
package com.selvalix.android;

import android.content.DialogInterface;
import com.selvalix.mobile.MidletApp;
import com.selvalix.mobile.Screen;

final class ErrorClickListener implements DialogInterface.OnClickListener 
{
	final int type;
	
	ErrorClickListener(int type) 
	{
		this.type = type;
	}

	public final void onClick(DialogInterface aDialog, int aWhich) 
	{
		if (this.type == 3)
		{
			System.out.println("SMS ERROR!!!");
			if (MidletApp.loader != null && MidletApp.loader.page != null && com.selvalix.mobile.Screen.pendingItem != null)
			{
				com.selvalix.mobile.GameCanvas.storeSetting("FOCUS", "SMS_ER");
				int lIndex = com.selvalix.mobile.GameCanvas.findItemIndex(Screen.pendingItem.focusScript, MidletApp.loader.page, com.selvalix.mobile.Screen.pendingItem);
				// An index of -1 means no item matched, so no navigation happens.
				if (lIndex != -1)
					MidletApp.loader.navigate(lIndex);		
			}			
		}
		aDialog.dismiss();
	}
}
