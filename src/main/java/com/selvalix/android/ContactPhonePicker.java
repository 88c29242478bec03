/*
 * Gets a phone number through the ContactsContract provider. launchPicker starts the contact pick
 * activity with request code 1. getNumberFromIntent later reads the chosen contact, looks up its
 * phone rows by contact id and returns the first non-null number. It returns an empty string when
 * the cursor is empty or the contact has no number.
 */
package com.selvalix.android;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactPhonePicker extends ContactPicker {	
	final public String getNumberFromIntent(Intent aIntent) 
	{		
		Uri lUri = aIntent.getData();
		Cursor lCursor = CoreAndroid.activity.getContentResolver().query(lUri, null, null, null, null);				
		
		String lNumber = null;						
		if (lCursor.moveToFirst()) 
		{
			String lId = lCursor.getString(lCursor.getColumnIndex(ContactsContract.Contacts._ID));
			String lHasNumber = lCursor.getString(lCursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
			// HAS_PHONE_NUMBER holds "1" or "0", and only "1" counts as having a number.
			boolean lIsNumber = Boolean.parseBoolean(lHasNumber.equalsIgnoreCase("1") ? "true" : "false");

			if (lIsNumber)
			{
				Cursor lCursor2 = CoreAndroid.activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, 
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{String.valueOf(lId)}, null);
				// Stops at the first row with a non-null NUMBER, so any further numbers of the
				// contact are ignored.
				while (lCursor2.moveToNext()) 
				{
					lNumber = lCursor2.getString(lCursor2.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					if (lNumber != null) break;
				}
				lCursor2.close();
			}
			
			if (lNumber != null) 
			{
				lCursor.close();
				return lNumber;
			}
		}
		lCursor.close();
		return "";
	}

	final public void launchPicker()
	{		
	    Intent lIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
	    // Uses request code 1, the same code as PhoneNumberPicker.launchPicker.
	    CoreAndroid.activity.startActivityForResult(lIntent, 1);
	}
}
