/*
 * Holds an editor label in value, a format type and displayText. setDate renders a Date as
 * dd.mm.yyyy, or as HH:mm for type 2, and getDate parses displayText back.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

public final class DateValue extends Value {
	public DateValue(final String label, final int format) {
		this.value = label;
		this.type = format;
		this.displayText = "";
	}

	public int type = 0;
	public String value = null;
	public String displayText = null;
	
	
	private static String padTwoDigits(int value) {
		String text = String.valueOf(value);
		while (text.length()<2) text = "0"+text;
		return text;
	}	
	
	
	/**
	 * Accepts "dd.mm", "dd.mm.yyyy" or "hh:mm", and a missing year means the current one. Type 2
	 * maps "14:30" to hour 14 and minute 30 on month index 1, day 1 of the year. A parse failure
	 * or any other type returns the current time.
	 */
	public final Date getDate() {
		String[] parts = com.selvalix.mobile.Screen.split(displayText, ".");
		if (parts.length < 2) parts = com.selvalix.mobile.Screen.split(displayText, ":");

		int day = 0;
		int month = 0;
		int year = 0;

		long d = System.currentTimeMillis();

		java.util.Calendar today = java.util.Calendar.getInstance();
		today.setTimeInMillis(System.currentTimeMillis());
		year = today.get(Calendar.YEAR);

		try {
			day = Integer.parseInt(parts[0]);
			month = Integer.parseInt(parts[1]);

			if (parts.length > 2) {
				year = Integer.parseInt(parts[2]);
			}

			if (type == 1) {
				today.set(year, month - 1, day);
				d = today.getTimeInMillis();
			}

			if (type == 2) {
				today.set(year, 1, 1, day, month);
				d = today.getTimeInMillis();
			}
		} catch (Exception ex) {
		}

		java.util.Date result = new java.util.Date();
		result.setTime(d);
		return result;
	}
	
	
	public final void setDate(Date dt) {
		java.util.Calendar today = java.util.Calendar.getInstance();
		today.setTime(dt);

		String text = padTwoDigits(today.get(Calendar.DAY_OF_MONTH))+"."+
			padTwoDigits(today.get(Calendar.MONTH)+1)+"."+
			today.get(Calendar.YEAR);

		if (type == 2) {
			text = padTwoDigits(today.get(Calendar.HOUR_OF_DAY))+":"+
				padTwoDigits(today.get(Calendar.MINUTE));
		}

		this.displayText = text;
	}
}
