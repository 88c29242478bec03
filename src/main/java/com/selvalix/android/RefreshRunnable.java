package com.selvalix.android;

final class RefreshRunnable implements Runnable
{
	final CoreMapActivity activity;

	RefreshRunnable(CoreMapActivity activivity_)
	{
		activity = activivity_;
	}

	public final void run()
	{
		// Static call; the held activity is not passed on.
		CoreMapActivity.refreshOnUiThread();
	}
}
