/*
 * Time picker in 24-hour mode that keeps the chosen hour and minute in public fields and formats
 * them as two-digit "HH:MM".
 */
package com.selvalix.android;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TimePicker;

public final class TimeSelectDialog extends TimePickerDialog {

    public int hour = 0;
    public int minute = 0;
    
    public TimeSelectDialog(Context context, OnTimeSetListener listener, int hour, int minute) {
        super(context, listener, hour, minute, true);
        this.hour = hour;
        this.minute = minute;
    }
    
    private static String padTwoDigits(int value) {
        String strValue = String.valueOf(value);        
        while ( strValue.length() < 2 ) strValue = "0" + strValue;
        return strValue;
    }
    
    public final String getTimeText() {
        return padTwoDigits(hour) + ":" + padTwoDigits(minute);
    }
    
    /**
     * From API level 26 the OK button calls this instead of the listener that setButton gave it.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The positive button goes to a new TimeOkListener; other buttons keep the default
        // handling.
        if (which == BUTTON_POSITIVE) new TimeOkListener().onClick(dialog, which);
        else super.onClick(dialog, which);
    }

    @Override
    public final void onTimeChanged(TimePicker timePicker, int hour, int minute) {
        // Keeps the fields in step with the picker so getTimeText matches the time shown.
        this.hour = hour;
        this.minute = minute;
    }
}
