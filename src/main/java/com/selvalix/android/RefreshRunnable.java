/*
 * Calls CoreMapActivity.refreshOnUiThread whenever the runnable is run.
 */
package com.selvalix.android;

final class RefreshRunnable implements Runnable
{
	final CoreMapActivity activity;

	RefreshRunnable(CoreMapActivity activity)
	{
		this.activity = activity;
	}

	public final void run()
	{
		CoreMapActivity.refreshOnUiThread();
	}
}
