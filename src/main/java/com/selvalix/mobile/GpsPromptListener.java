/*
 * Acts on a yes/no prompt answer: yes installs a new GpsLocator via MidletApp.setGps, and every
 * answer then continues with MidletApp.proceed(MidletApp.loader).
 */
package com.selvalix.mobile;

import unnamed.TextListener;
import unnamed.TextValue;

final class GpsPromptListener implements TextListener {
		final GpsStarter starter;

		final TextValue yesAnswer;

		GpsPromptListener(GpsStarter starter, TextValue yesAnswer) {
			this.starter = starter;
			this.yesAnswer = yesAnswer;
		}

		@Override
		public final void onValueChanged(TextValue v) {
			// Identity check, so only the exact TextValue given as yesAnswer counts as yes.
			if (v == yesAnswer) {
				// Register the GPS locator
				try {
					MidletApp.setGps((GpsAbstract)Class.forName("com.selvalix.mobile.GpsLocator").newInstance());
					System.out.println("GPS started.");
				} catch (Exception ex) { }
			}

			MidletApp.proceed(MidletApp.loader);
		}
	}
