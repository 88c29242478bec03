package com.selvalix.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
