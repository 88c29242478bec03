/*
 * On OK, copies this listener's own EditText into the shared textInfo. It then notifies the edit
 * item's listener with its value if one is set, logs the text and dismisses the dialog.
 */
package com.selvalix.android;

import android.content.DialogInterface;
import android.widget.EditText;

final class TextOkListener implements DialogInterface.OnClickListener 
{
	final EditText input;
	
	TextOkListener(EditText input) 
	{
		this.input = input;
	}

	public final void onClick(DialogInterface aDialog, int aWhich) 
	{
		InputDialogs.textInfo.text = this.input.getText().toString();
		if (InputDialogs.itemInfo.listener != null)
			InputDialogs.itemInfo.listener.onValueChanged(InputDialogs.itemInfo.value);
		System.out.println("EDIT: "+InputDialogs.textInfo.text);
		aDialog.dismiss();
	}
}
