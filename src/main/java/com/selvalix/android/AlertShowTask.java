/*
 * Creates and shows the builder's dialog on the calling thread, after first giving that thread a
 * Looper, then runs the Looper's loop so the dialog receives events.
 */
package com.selvalix.android;

import android.app.AlertDialog;
import android.os.Looper;

final class AlertShowTask implements Runnable
{
	final AlertDialog.Builder builder;

	AlertShowTask(AlertDialog.Builder builder)
	{
		this.builder = builder ;
	}
		
	public void run() 
	{
		Looper.prepare();
		this.builder.create().show();
		Looper.loop();
	}  
}
