/*
 * On OK, stores the date dialog's day.month.year text in the shared pickerInfo, notifies the edit
 * item's listener if one is set, then dismisses the dialog.
 */
package com.selvalix.android;

import android.content.DialogInterface;

final class DateOkListener implements DialogInterface.OnClickListener 
{
	public final void onClick(DialogInterface aDialog, int aWhich) 
	{
		InputDialogs.pickerInfo.displayText = ((DateSelectionDialog) aDialog).getDateString();
		if (InputDialogs.itemInfo.listener != null)
			InputDialogs.itemInfo.listener.onValueChanged(InputDialogs.itemInfo.value);
		aDialog.dismiss();
	}
}
