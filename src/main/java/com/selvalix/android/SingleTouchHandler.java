/*
 * Forwards one-finger touch events to the loader as press, drag and release calls, after
 * PanelRenderer has seen each event.
 */
package com.selvalix.android;

import android.view.MotionEvent;

import com.selvalix.mobile.MidletApp;

public class SingleTouchHandler extends TouchHandler {
	
	/**
	 * -10 marks a touch that is already dragging.
	 */
	private int touchDownX = -10;
	private int touchDownY = -10;
	
	public SingleTouchHandler() {		
		System.out.println("CORE TOUCH 1 LOADED.");
		com.selvalix.mobile.GameCanvas.zoomSupported = true;
	}

	@Override
	public final boolean onTouch(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
        
        PanelRenderer.handleTouch(event);
        
        switch(event.getAction()) {        
            case MotionEvent.ACTION_DOWN:
        		if (MidletApp.instance != null && MidletApp.loader != null) {       			
        			MidletApp.loader.onPointerPressed(x, y);        			
                }        	
        		touchDownX = x;
        		touchDownY = y;
                return true;
            case MotionEvent.ACTION_MOVE:
            
                // if the pointer moved beyond the tap threshold, treat it as a drag
                if ( x <= (touchDownX-10) || x >= (touchDownX+10) || y <= (touchDownY-10) || y >= (touchDownY+10) ) { 
                	// With -10 stored, any later move at non-negative coordinates passes the test,
                	// so the rest of the gesture is reported as drags.
                	touchDownX = -10;
                	touchDownY = -10;
                	if (MidletApp.instance != null && MidletApp.loader != null) {
                		MidletApp.loader.onPointerDragged(x, y);        			
                	}
                }                             
                
                return true;
            // The release is always sent, whether or not the touch became a drag.
            case MotionEvent.ACTION_UP:
        		if (MidletApp.instance != null && MidletApp.loader != null) {
                    MidletApp.loader.onPointerReleased(x, y);        			
                }
                return true;
        }
		return false;
	}

}
