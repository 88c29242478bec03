/*
 * Shows a yes/no confirmation dialog for a call, web, SMS or mail action, with texts taken from a
 * locale table loaded on first use, and receives the result of sending an SMS as a broadcast.
 * showConfirmDialog builds the dialog and passes the buttons to ActionClickListener and
 * ErrorClickListener. onReceive stores SMS_OK or SMS_ER under FOCUS, moves the loader to the
 * pending item's focus target and then to pendingIndex, and then unregisters itself.
 */
package com.selvalix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

// Patvirtinimo dialogas ir SMS išsiuntimo rezultato gavėjas.
public class CoreDialogYesNo extends BroadcastReceiver implements DialogInterface.OnKeyListener
{
	/**
	 * Page index to open after a successful send; null or "-" means none.
	 */
	static String pendingIndex = null;
	public static HashMap localeStrings = null;

	/**
	 * Looks up "<language>-<key>" and then "def-<key>", both lowercased, and returns "" if neither
	 * exists or the table can't be loaded. For example, language "EN" and key "Yes" try "en-yes"
	 * and then "def-yes".
	 */
	public static String localize(String key)
	{
		if (localeStrings == null)
		{
			localeStrings = new HashMap();
			
    		try
    		{
        		String line;
        		InputStream in = CoreAndroid.instance.getAssets().open("aloc");
        		BufferedReader br = new BufferedReader(new InputStreamReader(in), 4096);
                while ((line = br.readLine()) != null)
                {
                    line = line.trim();
                    if (line.length() == 0) continue;
                    // Each line is split on colons: a line without a colon maps to "", and when
                    // there is more than one colon only the text before the second colon is kept.
                    String[] pair = line.split("\\:");
                    if (pair.length == 1) pair = new String[] { pair[0], "" };
                    localeStrings.put(pair[0].toLowerCase().trim(), pair[1].trim());
                }
                br.close();
                in.close();
    		}
    		catch (Exception e)
    		{
    			// Resetting to null makes this call return "" and makes the next call try to load
    			// the table again.
    			localeStrings = null;
    		}
		}
		if (localeStrings == null)
		{
			return "";
		}
		
		String result = null;
		String globalLanguage = com.selvalix.mobile.GameCanvas.language;
		if (globalLanguage != null)
		{
			result = (String)localeStrings.get(globalLanguage.toLowerCase() + "-" + key.toLowerCase());
		}
		if (result == null) result = (String)localeStrings.get("def-" + key.toLowerCase());
		if (result == null) result = "";
		
		return result;
	}
	
	// Tekstai imami iš aloc failo raktais call, web, sms, yes, no.
	public static void showConfirmDialog(final int task, final String returnData)
	{
		System.out.println("INVOKE: " + task + " // " + returnData);
		AlertDialog.Builder builder = new AlertDialog.Builder(CoreAndroid.instance);
		builder.setCancelable(true);
		String showName = returnData.toLowerCase().replaceAll("https?\\:\\/\\/", "");
		int slashIdx = showName.indexOf("/");
		if (slashIdx != -1)
		{
			showName = showName.substring(0, slashIdx);
		}
		// Task 1 drops the first four characters of returnData, so "tel:123" puts "123" in place
		// of NNNN. Task 4 drops the first seven, so "mailto:a@b" shows "a@b". Any other task
		// leaves the title unset.
		if (task == 1) builder.setTitle(localize("call").replaceAll("NNNN", returnData.substring(4))); // call
        if (task == 2) builder.setTitle(localize("web").replaceAll("NNNN", showName)); // web
        if (task == 3) builder.setTitle(localize("sms")); // sms
        if (task == 4) builder.setTitle(returnData.substring(7)); // mailto
		builder.setInverseBackgroundForced(true);
		
		builder.setPositiveButton(localize("yes"), new ActionClickListener(task, returnData));
		builder.setNegativeButton(localize("no"), new ErrorClickListener(task));
		
		builder.setOnKeyListener(new CoreDialogYesNo());
		// The dialog is handed to AlertShowRunner on a new thread, so this method returns without
		// waiting for the user's answer.
		Thread dialogThread = new Thread(new AlertShowRunner(builder));
		dialogThread.start();
	}
	
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
    {
        // Consumes the search key while the dialog is open; every other key gets the default
        // handling.
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_SEARCH: return true;
            default: return false;
        }
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
    	// Slot: FOCUS; val: SMS_OK, SMS_ER
        System.out.println("ON RECEIVE");
        // Only RESULT_OK counts as sent; every other result code takes the error branch.
        switch (getResultCode())
        {
	        case Activity.RESULT_OK:
	            System.out.println("SMS SENT!!!");
	            
	        	if (com.selvalix.mobile.MidletApp.loader != null)
	        	{
		            if (com.selvalix.mobile.MidletApp.loader.page != null)
		        	{
			            if (com.selvalix.mobile.Screen.pendingItem != null)
			            {
							// FOCUS is stored before findItemIndex runs on the pending item's
							// focusScript; a result of -1 leaves the page unchanged.
							com.selvalix.mobile.GameCanvas.storeSetting("FOCUS", "SMS_OK");
							int targetIdx = com.selvalix.mobile.GameCanvas.findItemIndex(com.selvalix.mobile.Screen.pendingItem.focusScript, com.selvalix.mobile.MidletApp.loader.page, com.selvalix.mobile.Screen.pendingItem);
							if (targetIdx != -1) com.selvalix.mobile.MidletApp.loader.navigate(targetIdx);
			            }
		            }
		        	// Runs after the focus navigation, so it can move the loader a second time. A
		        	// value that isn't numeric throws, and the exception is ignored.
		        	if ((pendingIndex != null) && (!pendingIndex.equals("-")))
		        	{
		        		try
		        		{
		        			com.selvalix.mobile.Screen.busy = true;
		        			com.selvalix.mobile.MidletApp.loader.navigate(Integer.parseInt(pendingIndex));
		        		}
		        		catch (Exception e)
		        		{
		        		}
		        	}
	        	}
	            break;
	            
	        default:
	            System.out.println("SMS ERROR!!!");
	        	if ((com.selvalix.mobile.MidletApp.loader != null) && (com.selvalix.mobile.MidletApp.loader.page != null) && (com.selvalix.mobile.Screen.pendingItem != null))
	        	{
					com.selvalix.mobile.GameCanvas.storeSetting("FOCUS", "SMS_ER");
					
					int targetIdx = com.selvalix.mobile.GameCanvas.findItemIndex(com.selvalix.mobile.Screen.pendingItem.focusScript, com.selvalix.mobile.MidletApp.loader.page, com.selvalix.mobile.Screen.pendingItem);
					if (targetIdx != -1) com.selvalix.mobile.MidletApp.loader.navigate(targetIdx);
	        	}
	        	break;
        }
		// The receiver removes itself after a single result, so it has to be registered again
		// before each send.
		CoreAndroid.instance.unregisterReceiver(this);
    }
}
