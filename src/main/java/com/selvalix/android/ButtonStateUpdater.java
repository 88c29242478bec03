/*
 * Enables or disables each map toolbar button by matching the key at the same index in buttonKeys.
 * GOTO needs a selected marker whose kind parses as an integer while GameCanvas.returnFromMap is
 * false. SELPOI and NAVI need any selected marker, and MYPOS needs a known location. Buttons with
 * other keys are left alone, and any exception ends the pass silently.
 */
package com.selvalix.android;

import com.selvalix.mobile.GameCanvas;

final class ButtonStateUpdater implements Runnable
{
	public final void run()
	{
		try {
			for (int i = 0; i < CoreMapActivity.instance.buttonKeys.length; i++)
			{
				if (CoreMapActivity.instance.buttonKeys[i].equals("GOTO"))
				{
					// Stays -1 when no marker is selected or its kind is not a number, because the
					// null access or NumberFormatException is swallowed; in that case GOTO is
					// disabled.
					int index = -1;
					try {
						index = Integer.parseInt(CoreMapActivity.selectedMarker.kind);
					} catch (Exception ignored) {}
					if (index != -1 && GameCanvas.returnFromMap == false) CoreMapActivity.instance.buttons[i].setEnabled(true);
					else CoreMapActivity.instance.buttons[i].setEnabled(false);        			
				}
				if (CoreMapActivity.instance.buttonKeys[i].equals("SELPOI"))
				{
					if (CoreMapActivity.selectedMarker == null) CoreMapActivity.instance.buttons[i].setEnabled(false);
					else CoreMapActivity.instance.buttons[i].setEnabled(true);
				}
				if (CoreMapActivity.instance.buttonKeys[i].equals("NAVI"))
				{
					if (CoreMapActivity.selectedMarker == null) CoreMapActivity.instance.buttons[i].setEnabled(false);
					else CoreMapActivity.instance.buttons[i].setEnabled(true);
				}
				if (CoreMapActivity.instance.buttonKeys[i].equals("MYPOS"))
				{
					if (CoreMapActivity.locationOverlay.getMyLocation() == null) CoreMapActivity.instance.buttons[i].setEnabled(false);
					else CoreMapActivity.instance.buttons[i].setEnabled(true);
				}
			}			
		} catch (Exception ignored) {}        		
	}
}
