/*
 * On OK, stores the time dialog's text in pickerInfo, notifies the item's listener if one is set,
 * then dismisses the dialog. The dialog must be a TimeSelectDialog or the cast fails.
 */
package com.selvalix.android;

import android.content.DialogInterface;

final class TimeOkListener implements DialogInterface.OnClickListener 
{
	public final void onClick(DialogInterface aDialog, int aWhich) 
	{
		InputDialogs.pickerInfo.displayText = ((TimeSelectDialog) aDialog).getTimeText();
		if (InputDialogs.itemInfo.listener != null)
			InputDialogs.itemInfo.listener.onValueChanged(InputDialogs.itemInfo.value);
		aDialog.dismiss();
	}
}
