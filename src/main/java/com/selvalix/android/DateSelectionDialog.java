/*
 * Date picker dialog that mirrors the displayed day, month and year in public fields on every
 * change. It formats them as day.month.year text, padding day and month to two digits.
 */
package com.selvalix.android;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

public final class DateSelectionDialog extends DatePickerDialog
{
	public int year = -1;
	/**
	 * Zero-based, like Calendar.MONTH; getDateString adds one.
	 */
	public int month = 0;
	public int day = 0;

	@Override public final void onDateChanged(DatePicker aPicker, int aYear, int aMonth, int aDay) 
	{
		System.out.println("Y: "+aYear+", M: "+aMonth+", D: "+aDay);
		
		year = aYear;
		month = aMonth;
		day = aDay;
	}
	
	/**
	 * Left-pads with zeros to two characters: 7 gives "07", and 12 stays "12".
	 */
	private static String padTwoDigits(int aValue) 
	{
		String lTemp = String.valueOf(aValue);
		while (lTemp.length() < 2)
			lTemp = "0"+lTemp;
		
		return lTemp;
	}
	
	final public String getDateString()
	{
		// Day 5 and month 0 give "05.01." followed by the year.
		return padTwoDigits(day)+"."+padTwoDigits(month+1)+"."+year;
	}
	
	public DateSelectionDialog(Context aContext, OnDateSetListener aListener, int aYear, int aMonth, int aDay) 
	{
		// Seeds the fields from the initial values, so getDateString is correct even if the user
		// never changes the date.
		super(aContext, aListener, aYear, aMonth, aDay);
		
		year = aYear;
		month = aMonth;
		day = aDay;
	}
}
