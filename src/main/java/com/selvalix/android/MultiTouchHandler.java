/*
 * Turns raw touch events into the loader's press, drag and release calls, and on map screens turns
 * a two-finger pinch into zoom changes. touchState holds the gesture: 0 idle, 1 one finger down, 2
 * pinching. It is static, like zoomPercent, so other classes can read it. Each event first goes to
 * PanelRenderer, and its pointer count is stored in MapDrawView.drawState.
 */
package com.selvalix.android;

import android.graphics.PointF;
import android.util.FloatMath;
import android.view.MotionEvent;

import com.selvalix.mobile.MapLayer;
import com.selvalix.mobile.MidletApp;

public class MultiTouchHandler extends TouchHandler {

	public static int touchState = 0;
	public static int zoomPercent = 0;

	/**
	 * -10 marks a touch that is already dragging: once stored, any later move at non-negative
	 * coordinates passes the threshold test.
	 */
	private int downX = -10;
	private int downY = -10;

	/**
	 * Where the first finger landed; used to anchor drag coordinates during a pinch.
	 */
	private int pinchStartX = 0;
	private int pinchStartY = 0;
	
	float pinchStartDistance = 0.0f;
	PointF pinchCenter = new PointF(0.0f, 0.0f);
	/**
	 * Zoom level of the current map when the pinch began, which the pinch ratio then scales.
	 */
	int zoomBase = 0;	
	
	public MultiTouchHandler() {		
		System.out.println("CORE TOUCH 2 LOADED.");
		com.selvalix.mobile.GameCanvas.multiTouch = true;
		com.selvalix.mobile.GameCanvas.zoomSupported = true;
	}
	
	private static void setMidpoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
	    point.set(x / 2, y / 2);
	}
	
	private static float pointerDistance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
	    float y = event.getY(0) - event.getY(1);
	    return FloatMath.sqrt(x * x + y * y);
	}
	
	@Override
	public final boolean onTouch(MotionEvent event) {				
		int x = (int) event.getX();
		int y = (int) event.getY();
		PanelRenderer.handleTouch(event);
		com.selvalix.android.MapDrawView.drawState = event.getPointerCount();
		switch(event.getAction()) {
		        case MotionEvent.ACTION_DOWN:
			    if (MidletApp.instance != null && MidletApp.loader != null) {
				MidletApp.loader.onPointerPressed(x, y);
			    }
			    downX = x;
			    downY = y;
			    
			    pinchStartX = x;
			    pinchStartY = y;
			    
			    touchState = 1;
			    return true;
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_2_DOWN:
			case MotionEvent.ACTION_POINTER_3_DOWN:
				if ( MidletApp.loader != null && MidletApp.loader.page != null ) {
					// A pinch starts only on a map screen; otherwise the state stays 1.
					if ( MidletApp.loader.page.isMapScreen ) {
						pinchStartDistance = pointerDistance(event);				
						setMidpoint(pinchCenter, event);
						zoomBase = com.selvalix.mobile.GameCanvas.zoomLevel[com.selvalix.mobile.GameCanvas.mapItem.mapIndex];
						touchState = 2;
						com.selvalix.mobile.MapLayer.forceRedraw = true;
					}
				}
				return true;
		        case MotionEvent.ACTION_MOVE:
				if ( touchState == 2 ) {
					// measure zoom and pinch center
					try {
						// Ratio of the current finger spacing to the starting spacing, in percent,
						// then applied to zoomBase: a spacing of 200 growing to 300 gives 150, and
						// a base of 40 gives level 60.
						zoomPercent = (int) (pointerDistance(event)*100.0f/pinchStartDistance);
						if ( com.selvalix.mobile.GameCanvas.mapItem != null ) {
							zoomPercent = ( zoomBase * zoomPercent ) / 100;
							com.selvalix.mobile.GameCanvas.setZoomLevel(zoomPercent);
						}
						PointF pointerCenter = new PointF();
						setMidpoint(pointerCenter, event);
						// Shifts the moving midpoint by the gap between the first finger and the
						// starting midpoint, so drags continue from where that finger landed: down
						// at (100,200), midpoint (150,250), later midpoint (170,260) reports
						// (120,210).
						int diffX = (int) (pinchStartX - pinchCenter.x);
						int diffY = (int) (pinchStartY - pinchCenter.y);						
						pointerCenter.x += diffX;
						pointerCenter.y += diffY;
						
				        if (MidletApp.instance != null && MidletApp.loader != null) {
				        	MidletApp.loader.onPointerDragged((int)pointerCenter.x, (int)pointerCenter.y);
				        }
					} catch (Exception e) {}
				}
				if ( touchState == 1 ) {
					// if the pointer moved beyond the tap threshold, treat it as a drag
					if ( x <= (downX-10) || x >= (downX+10) || y <= (downY-10) || y >= (downY+10) ) {
					    downX = -10;
					    downY = -10;
						if (MidletApp.instance != null && MidletApp.loader != null) {
							MidletApp.loader.onPointerDragged(x, y);
						}
					}
				}
				return true;
		        case MotionEvent.ACTION_UP:
		        case MotionEvent.ACTION_POINTER_UP:			    
			case MotionEvent.ACTION_POINTER_2_UP:
			case MotionEvent.ACTION_POINTER_3_UP:
			    // A release is reported only for single-finger touches; ending a pinch sends none.
			    if ( touchState == 1 ) {
				if (MidletApp.instance != null && MidletApp.loader != null) {
				    MidletApp.loader.onPointerReleased(x, y);
				}
			    }
			    // Any finger lifting ends the gesture, including a single finger of a pinch.
			    touchState = 0;
			    // disable forced redraw
			    MapLayer.forceRedraw = false;
		            return true;
		}
		return false;
	}

}
