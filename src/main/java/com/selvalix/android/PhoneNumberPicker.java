/*
 * Contact picker for the older Contacts.People API. launchPicker starts the pick, and
 * getNumberFromIntent reads the "number" column of the result and strips dashes and whitespace, so
 * "555-12 34" becomes "5551234". An empty string means no number was found.
 */
package com.selvalix.android;

import android.content.Intent;
import android.database.Cursor;
import android.provider.Contacts;

public class PhoneNumberPicker extends ContactPicker {	
	final public String getNumberFromIntent(Intent aIntent) 
	{
		Cursor lCursor = CoreAndroid.activity.managedQuery(aIntent.getData(), new String[]{"number"}, null, null, null);		
		if (lCursor.moveToFirst())
		{
			int lIndex = lCursor.getColumnIndex("number");
			if (lIndex != -1)
			{
				String lNumber = lCursor.getString(lIndex);			
				if (lNumber != null) 
				{
					lCursor.close();
					lNumber = lNumber.replaceAll("\\-", "");
					lNumber = lNumber.replaceAll("\\s*", "");
					return lNumber;
				}				
			}
		}
		lCursor.close();
		
		return "";
	}

	final public void launchPicker()
	{
		Intent lIntent = new Intent(Intent.ACTION_PICK, Contacts.People.CONTENT_URI);
	    CoreAndroid.activity.startActivityForResult(lIntent, 1);
	}
}
