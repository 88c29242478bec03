/*
 * Runs the command stored at the tapped row's index, so values must line up with the dialog's
 * rows.
 */
package com.selvalix.android;

import android.content.DialogInterface;

final class ContactClickListener implements DialogInterface.OnClickListener {
	final String[] values;

	ContactClickListener(String[] values) {
		this.values = values;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		com.selvalix.mobile.GameCanvas.runCommand(values[which]);
	}
}
