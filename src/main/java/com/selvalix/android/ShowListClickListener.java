/*
 * Opens the contact picker, if one is set, and leaves the text dialog open.
 */
package com.selvalix.android;

import android.content.DialogInterface;

final class ShowListClickListener implements DialogInterface.OnClickListener 
{
	public final void onClick(DialogInterface aDialog, int aWhich) 
	{
		InputDialogs.showList();
	}
 }
