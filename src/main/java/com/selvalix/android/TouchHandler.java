/*
 * Base for touch handlers; onTouch returns true when it consumes the event.
 */
package com.selvalix.android;

import android.view.MotionEvent;

public abstract class TouchHandler {
    public abstract boolean onTouch(MotionEvent event);    
}
