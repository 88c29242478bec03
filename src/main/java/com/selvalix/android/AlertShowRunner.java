package com.selvalix.android;

import android.app.AlertDialog;
import android.os.Looper;

final class AlertShowRunner implements Runnable
{
	final AlertDialog.Builder builder;

	AlertShowRunner(AlertDialog.Builder builder)
	{
		this.builder = builder ;
	}
		
	/**
	 * Gives this thread a Looper so it can show the dialog; loop() then blocks it.
	 */
	public void run() 
	{
		Looper.prepare();
		this.builder.create().show();
		Looper.loop();
	}  
}
