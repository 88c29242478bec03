/*
 * Only closes the dialog on a press, with no other effect.
 */
package com.selvalix.android;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener 
{
	public final void onClick(DialogInterface aDialog, int aWhich) 
	{
		aDialog.dismiss();
	}
}
