/*
 * Only closes the time dialog, leaving pickerInfo unchanged.
 */
package com.selvalix.android;

import android.content.DialogInterface;

final class TimeCancelListener implements DialogInterface.OnClickListener 
{
	public final void onClick(DialogInterface aDialog, int aWhich) 
	{
		aDialog.dismiss();
	}
}
