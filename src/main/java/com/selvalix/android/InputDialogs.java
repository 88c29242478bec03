/*
 * Opens the input dialogs for edit items and keeps their state in static fields.
 * showDateTimePicker opens a date or time dialog, and showTextInput opens a text dialog with a
 * character filter. The OK listeners later write their results back through these same statics.
 * Because the state is static, only the data of the most recently opened dialog is kept, and the
 * filter and key handling read textInfo and dialogMode as the last show call left them. Instances
 * serve as filter and key listener; their date and time set callbacks do nothing.
 */
package com.selvalix.android;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import java.util.Calendar;

import unnamed.DateValue;
import unnamed.EditItem;
import unnamed.InputField;

public final class InputDialogs implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, DialogInterface.OnKeyListener, InputFilter
{	
	public InputDialogs() 
	{
		System.out.println("CoreDialogText created.");			
	}
	
	/**
	 * Receives date and time results, written by DateOkListener and TimeOkListener.
	 */
	public static DateValue pickerInfo = null;
	/**
	 * Read by filter for its type rules and written by TextOkListener.
	 */
	public static InputField textInfo = null;
	public static EditItem itemInfo = null;
	public static EditText editText = null;
	/**
	 * Copy of the text as it was when the dialog opened.
	 */
	public static String editOriginal = null;
	public static int dialogMode = 0; // 2 - date, 3 - time, 1 - text
	
	public final static void showList()
	{
		// Does nothing when no contact picker is set.
		if (CoreAndroid.picker != null)
			CoreAndroid.picker.launchPicker();
	}
	
	public final static void showDateTimePicker(DateValue aInfo, EditItem aItem, String aOk)
	{
		pickerInfo = aInfo;
		itemInfo = aItem;
		
		// Colons become spaces in the title, so "Name:" gives "Name ".
		String lTitle = itemInfo.label.replace(':', ' ');
				
		// Date Dialog
		if (aInfo.type == 1)
		{
			dialogMode = 2;
			Calendar lCalendar = Calendar.getInstance();
			// Opens on the value's current date, split into year, month and day of month.
			lCalendar.setTimeInMillis(aInfo.getDate().getTime());
			DateSelectionDialog lDialog = new DateSelectionDialog(CoreAndroid.activity, new InputDialogs(), lCalendar.get(Calendar.YEAR), lCalendar.get(Calendar.MONTH), lCalendar.get(Calendar.DATE));			
			
			lDialog.setTitle(lTitle);
			lDialog.setButton(AlertDialog.BUTTON1, aOk, new DateOkListener());
			// The second button gets a null label and only closes the dialog.
			lDialog.setButton(AlertDialog.BUTTON2, null, new DismissClickListener());
			
			lDialog.show();			
		}
		
		// Time Dialog
		if (aInfo.type == 2)
		{
			dialogMode = 3;
			Calendar lCalendar = Calendar.getInstance();
			lCalendar.setTimeInMillis(aInfo.getDate().getTime());
			TimeSelectDialog lDialog = new TimeSelectDialog(CoreAndroid.activity, new InputDialogs(), lCalendar.get(Calendar.HOUR_OF_DAY), lCalendar.get(Calendar.MINUTE));
						
			lDialog.setTitle(lTitle);
			lDialog.setButton(AlertDialog.BUTTON1, aOk, new TimeOkListener());
			lDialog.setButton(AlertDialog.BUTTON2, null, new TimeCancelListener());
			
			lDialog.show();					
		}		
	}
	
	/**
	 * For type 1 keeps only digits plus a '+', and for type 2 only digits plus a '-', the sign
	 * only where it lands at position 0 of the field. That position is dStart + index - oStart.
	 * Typing "+1" at the start gives 0 for '+', so it is kept, while '+' typed at position 3 is
	 * dropped. Other types pass through unchanged.
	 */
	final public CharSequence filter(CharSequence oSource, int oStart, int oEnd, Spanned oDest, int dStart, int dEnd)  
	{
	    String lLine = oSource.toString();
	    
	    // Special rules for mobile phones
	    if (textInfo.type == 1)
	    {
	    	StringBuffer lOut = new StringBuffer();
	    	for (int lCounter = 0; lCounter < lLine.length(); lCounter++)
	    	{
	    		char lChar = lLine.charAt(lCounter);
	    		if (lChar >= '0' && lChar <= '9' || (lChar == '+' && dStart + lCounter - oStart == 0 ))
	    			lOut.append(lChar);
	    	}	    	
	    	lLine = lOut.toString();
	    }
	    
	    // Special rules for numerical values
	    if (textInfo.type == 2)
	    {
	    	StringBuffer lOut = new StringBuffer();
	    	for (int lCounter = 0; lCounter < lLine.length(); lCounter++)
	    	{
	    		char lChar = lLine.charAt(lCounter);
	    		
	    		if (lChar >= '0' && lChar <= '9' || (lChar == '-' && dStart + lCounter - oStart == 0 ))
	    			lOut.append(lChar);
	    	}	    	
	    	lLine = lOut.toString();
	    	System.out.println(lLine);
	    }
	        
	    // Return adjusted value
	    return lLine.subSequence(0, lLine.length());
	}
	
	public final static void showTextInput(InputField aField, EditItem aItem, String aOk)
	{
		dialogMode = 1;
		textInfo = aField;
		itemInfo = aItem;
		String lText = textInfo.text;
		
		String lTitle = itemInfo.label.replace(':', ' ');
		
		AlertDialog.Builder lBuilder = new AlertDialog.Builder(CoreAndroid.activity);
		lBuilder.setTitle(lTitle);
				
		final EditText lInput = new EditText(CoreAndroid.activity);
		
		// Android applies filters in array order, so the length limit runs before this class's
		// character filter.
		lInput.setFilters(new InputFilter[] {
		    new InputFilter.LengthFilter(aField.maxLength), new InputDialogs()
		});
		
		// Password field
		if (aField.type == 3)
			lInput.setTransformationMethod(new PasswordTransformationMethod());
		
		editText = lInput;
		editOriginal = new String(lText);
		lInput.setText(lText);
		lBuilder.setView(lInput);
				
		// List
		if (textInfo.type == 1 && CoreAndroid.picker != null)
			lBuilder.setNeutralButton(CoreDialogYesNo.localize("list"), new ShowListClickListener());
		
		// Cancel OK
		lBuilder.setNegativeButton(aOk, new TextOkListener(lInput));		
		lBuilder.setOnKeyListener(new InputDialogs());
				
		lBuilder.show();		
	}
	
    public final boolean onKey(DialogInterface aListener, int aKey, KeyEvent aEvent) 
    {
        // The search key is always consumed in a text dialog. For phone fields it also opens the
        // contact picker and closes this dialog, and all other keys go to the default handling.
        if (dialogMode == 1 && aKey == KeyEvent.KEYCODE_SEARCH)
        {
        	if (textInfo.type == 1)
        	{
        		showList();
        		aListener.dismiss();
        	}
        	return true;
        }
    	
    	return false;
    }
    
    /**
     * Left empty because results are taken by the OK listeners instead.
     */
    public final void onDateSet(DatePicker aView, int aYear, int aMonth, int aDay) 
    {
    }

    public final void onTimeSet(TimePicker aView, int aHourOfDay,int aMinute) 
    {
    }
}
