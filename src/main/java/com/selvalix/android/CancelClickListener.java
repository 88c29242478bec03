/*
 * On a button press, opens navigation for the stored message with the final flag false and the
 * localized "navi-error" text, then dismisses the dialog. YesNoDialog attaches it to the "car"
 * button.
 */
package com.selvalix.android;

import android.content.DialogInterface;
import com.selvalix.mobile.MidletApp;

final class CancelClickListener implements DialogInterface.OnClickListener 
{
	final String message;
	
	CancelClickListener(String message) 
	{
		this.message = message;
	}

	public final void onClick(DialogInterface aDialog, int aWhich) 
	{
		MidletApp.openNavigation(message, CoreDialogYesNo.localize("navi-error"), false);
		aDialog.dismiss();
	}
}
