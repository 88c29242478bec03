package com.selvalix.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

final class AlertShowRunner implements Runnable
{
	final AlertDialog.Builder builder;

	AlertShowRunner(AlertDialog.Builder builder)
	{
		this.builder = builder ;
	}
		
	/**
	 * Gives this thread a Looper so it can show the dialog; loop() then blocks it until the dialog
	 * is dismissed.
	 */
	public void run() 
	{
		Looper.prepare();
		final Looper looper = Looper.myLooper();
		AlertDialog dialog = this.builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				looper.quit();
			}
		});
		dialog.show();
		Looper.loop();
	}  
}
