/*
 * On a button press, opens navigation for the stored message with the final flag true and the
 * localized "navi-error" text, then dismisses the dialog. YesNoDialog attaches it to the "walk"
 * button.
 */
package com.selvalix.android;

import android.content.DialogInterface;
import com.selvalix.mobile.MidletApp;

final class ConfirmClickListener implements DialogInterface.OnClickListener 
{
	final String message;
	
	ConfirmClickListener(String message) 
	{
		this.message = message;
	}

	public final void onClick(DialogInterface aDialog, int aWhich) 
	{
		MidletApp.openNavigation(message, CoreDialogYesNo.localize("navi-error"), true);
		aDialog.dismiss();
	}
}
