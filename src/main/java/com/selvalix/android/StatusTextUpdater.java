/*
 * Sets the map activity's scale label to the stored text when run.
 */
package com.selvalix.android;

final class StatusTextUpdater implements Runnable
{
	final String text;

	StatusTextUpdater(String text)
	{
		this.text = text;
	}

	public void run() 
	{
		CoreMapActivity.scaleLabel.setText(this.text);
	}
}
