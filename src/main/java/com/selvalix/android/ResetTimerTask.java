/*
 * Timer job that clears CoreMapActivity.timerStarted and then calls updateDistance(true).
 */
package com.selvalix.android;

import java.util.TimerTask;

final class ResetTimerTask extends TimerTask 
{
	public final void run() 
	{
		CoreMapActivity.timerStarted = false;
		CoreMapActivity.updateDistance(true);
	}
}
