/*
 * Shows a dialog from a plain thread by giving that thread its own Looper, which then processes
 * the dialog's messages.
 */
package com.selvalix.android;

import android.app.AlertDialog;
import android.os.Looper;

final class DialogRunnable implements Runnable {
	final AlertDialog.Builder builder;

	DialogRunnable(AlertDialog.Builder builder) {
		this.builder = builder;
	}

	@Override
	public final void run() {
		Looper.prepare();
		builder.create().show();
		Looper.loop();
	}
}
