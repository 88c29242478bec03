/*
 * Probes at run time whether a location API class can be instantiated, storing the outcome in
 * GameCanvas.gpsAvailable and zoomSupported. If it can, it picks yes/no labels for the game
 * language, builds prompt values with a GpsPromptListener tied to the yes value, and installs a
 * GpsLocator.
 */
package com.selvalix.mobile;

import unnamed.Caption;
import unnamed.TextValue;

final class GpsStarter implements Runnable {
		final GameCanvas game;

		GpsStarter(GameCanvas game) {
			this.game = game;
		}

		@Override
		public final void run() {
			try {
				try {
					// A missing class throws here, and the outer catch turns that into
					// gpsAvailable false.
					Class.forName("javax.microedition.location.Criteria").newInstance();
					GameCanvas.zoomSupported = true;
					GameCanvas.gpsAvailable = true;
				} catch (SecurityException se) {
					GameCanvas.gpsAvailable = false;
				}
			} catch (Exception ex) {
				GameCanvas.gpsAvailable = false;
			}

			if (GameCanvas.gpsAvailable) {
				// Localized yes and no answers
				String yes, no;
				// Lowercased, so "CZ" also picks Czech, and any other code falls back to English.
				final String curLang = GameCanvas.language.toLowerCase();
				if (curLang.equals("cz")) {
					yes = "Ano";
					no = "Ne";
				} else if (curLang.equals("sk")) {
					yes = "Áno";
					no = "Nie";
				} else if (curLang.equals("pl")) {
					yes = "Tak";
					no = "Nie";
				} else if (curLang.equals("de")) {
					yes = "Ja";
					no = "Nein";
				} else {
					yes = "Yes";
					no = "No";
				}

				new Caption("");
				new TextValue(no);
				final TextValue yesValue = new TextValue(yes);
				new GpsPromptListener(this, yesValue);
			
				// Start GPS locator
				try {
					MidletApp.setGps((GpsAbstract)Class.forName("com.selvalix.mobile.GpsLocator").newInstance());
				} catch (Exception gx) { }
			}
		}
	}
