/*
 * Carries out one of four actions when a dialog button is pressed, chosen by an integer code: 3
 * sends an SMS, 1 starts a phone call, 2 opens a URL and 4 opens an email chooser. The data string
 * supplies the target. For SMS it packs the number, the text and a pending index, separated by
 * "~". A CoreDialogYesNo receiver is registered for the "SMS_SENT" result, and the index is left
 * in CoreDialogYesNo.pendingIndex for it. After the chosen action the dialog is dismissed, and a
 * code outside 1 to 4 only dismisses it.
 */
package com.selvalix.android;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.telephony.gsm.SmsManager;

final class ActionClickListener implements DialogInterface.OnClickListener 
{
	/**
	 * Selects the branch in onClick: 1 phone, 2 URL, 3 SMS, 4 email.
	 */
	final int action;
	/**
	 * For SMS the data must be "number~text~index", for example "12345~hi~7" gives number 12345,
	 * text hi and index 7. With fewer than three parts, lParams[2] throws before anything is sent.
	 */
	final String data; 
	
	ActionClickListener(int action,String data)
	{
		this.action = action;
		this.data = data;
	}
	
	final public void onClick(DialogInterface aDialog, int aWhich) 
	{
		// SMS
		if (this.action == 3)
		{
			System.out.println("SMS: "+this.data);
			String[] lParams = this.data.split("\\~");
			
    		// Set before sending so the SMS_SENT receiver can tell which item the result belongs
    		// to.
    		CoreDialogYesNo.pendingIndex = lParams[2];
    		    	
    		// The sent notice is broadcast with the SMS_SENT action, the same action the receiver
    		// below is registered for.
    		PendingIntent lSent = PendingIntent.getBroadcast(CoreAndroid.activity, 0, new Intent("SMS_SENT"), 0);
    		CoreDialogYesNo lReceiver = new CoreDialogYesNo();
    		// Registered before sendTextMessage, so the result broadcast cannot arrive before
    		// anything is listening.
    		CoreAndroid.activity.registerReceiver(lReceiver, new IntentFilter("SMS_SENT"));

    	    try
    	    {
    	        SmsManager sm = SmsManager.getDefault();
    	        sm.sendTextMessage(lParams[0], null, lParams[1], lSent , null);
    	    }
    	    catch (Exception e)
    	    {
    	        // Nothing was sent, so no result will come for the receiver or the pending index.
    	        System.out.println("SMS ERROR: " + e);
    	        CoreDialogYesNo.pendingIndex = null;
    	        CoreAndroid.activity.unregisterReceiver(lReceiver);
    	    }
		}
		
		// Phone
		if (this.action == 1)
		{
			System.out.println("PHONE: "+this.data);			
			Intent lPhoneIntent = new Intent(Intent.ACTION_CALL, Uri.parse(this.data));
			lPhoneIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			CoreAndroid.activity.startActivity(lPhoneIntent);
		}

		// HTTP
		if (this.action == 2)
		{
			// If no app can view the URL, the exception is swallowed and the dialog still closes
			// below.
			try
			{
				System.out.println("OpenURL: "+this.data);
				Intent lURLIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.data));
				lURLIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				CoreAndroid.activity.startActivity(lURLIntent);
			}
			catch (ActivityNotFoundException e) { }			
		}
		
		// EMAIL
		if (this.action == 4)
		{
			try
			{
				String lAddress = data.substring(7);
				System.out.println("MailTo: "+lAddress);
				final Intent emailIntent = new Intent(Intent.ACTION_SEND);
			    emailIntent.setType("plain/text");		      
			    emailIntent.putExtra(
			        android.content.Intent.EXTRA_EMAIL, new String[] {
			            lAddress
			        });
			    emailIntent.putExtra(
			        android.content.Intent.EXTRA_SUBJECT,
			        "");
			    emailIntent.putExtra(
			        android.content.Intent.EXTRA_TEXT,
			        "");
			    emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    
			    // The chooser lets the user pick the mail app, and subject and body start out
			    // empty.
			    CoreAndroid.activity.startActivity(Intent.createChooser(emailIntent, "Email..."));	
			}
			catch (ActivityNotFoundException e) { }
		}		

		// Reached for every action code, including codes that no branch handles.
		aDialog.dismiss();
	}
}
