package com.selvalix.android;

import android.content.DialogInterface;

final class ContactClickListener implements DialogInterface.OnClickListener {
	final String[] myValuesF;

	ContactClickListener(String[] myValuesF) {
		this.myValuesF = myValuesF;
	}

	/**
	 * which is the clicked row index, matching positions in the array built by showContactDialog.
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		com.selvalix.mobile.GameCanvas.runCommand(myValuesF[which]);
	}
}
