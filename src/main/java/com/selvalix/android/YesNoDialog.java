/*
 * Asks how to navigate to a destination. The "walk" button opens navigation with flag true and the
 * "car" button with flag false, both passing the given message. The dialog is built here and shown
 * on a new thread by AlertShowRunner, which keeps that thread looping until the dialog is
 * dismissed. Instances act as key listener so that the search key is swallowed.
 */
package com.selvalix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

public final class YesNoDialog implements DialogInterface.OnKeyListener
{
	public static void showDialog(String aMessage)
	{
		showDialog(null, aMessage);				
	}
	
	public static void showDialog(Object aInstance, String aMessage)
	{			
		// A null instance falls back to the shared activity; any other value must be an Activity,
		// or the cast throws.
		AlertDialog.Builder lBuilder = new AlertDialog.Builder(aInstance == null ? CoreAndroid.activity : (Activity) aInstance);
		lBuilder.setCancelable(true);
		lBuilder.setTitle(CoreDialogYesNo.localize("navi"));
		lBuilder.setInverseBackgroundForced(true);
		
		lBuilder.setPositiveButton(CoreDialogYesNo.localize("walk"), new ConfirmClickListener(aMessage));
		lBuilder.setNegativeButton(CoreDialogYesNo.localize("car"), new CancelClickListener(aMessage));
		
		lBuilder.setOnKeyListener(new YesNoDialog());
		
		System.out.println("RUN DIALOG");
		new Thread(new AlertShowRunner(lBuilder)).start();					
	}
	
    public final boolean onKey(DialogInterface aListener, int aKey, KeyEvent aEvent) 
    {
        // Returning true marks the search key as handled; every other key, back included, goes to
        // the default handling, so the cancelable dialog can still be closed.
        if (aKey == KeyEvent.KEYCODE_SEARCH)
        {
        	return true;
        }
    	
    	return false;
    }

}
