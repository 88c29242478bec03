/*
 * Gives the device's Android API level as a decimal string.
 */
package com.selvalix.android;

import android.os.Build;

public class SdkVersion {
	@Override
	public final String toString() {
		return String.valueOf(Build.VERSION.SDK_INT);
	}
}
