/*
 * Common type for the two contacts APIs: launchPicker starts a pick, and getNumberFromIntent reads
 * the number from its result.
 */
package com.selvalix.android;

import android.content.Intent;

public abstract class ContactPicker {	
	abstract public String getNumberFromIntent(Intent aIntent);
	abstract public void launchPicker();
}
