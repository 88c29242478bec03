/*
 * SurfaceView that shows the engine's off-screen Display bitmap. redrawCanvas locks the surface
 * and calls onDraw, which repaints Display, copies its bitmap and then draws the hint bar over it.
 * onSizeChanged sizes Display, keeping room for the bar's height when the app is running or tabs
 * are active. The constructor publishes itself in the static instance, and touches are passed to
 * the shared touch handler.
 */
package com.selvalix.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import com.selvalix.mobile.MidletApp;
import unnamed.Display;

public final class MapDrawView extends SurfaceView implements SurfaceHolder.Callback 
{
    /**
     * Holds the most recently constructed view, so a later construction replaces it.
     */
    public static MapDrawView instance = null;
    
    public MapDrawView(Context aContext)
    {
      super(aContext);

      this.setPadding(0, 0, 0, 0);
      this.setFocusable(true);
      this.requestFocus();
      // Runs before the callback is added, while the surface may not exist yet. lockCanvas can
      // then return null, and onDraw and the finally block both check for that.
      redrawCanvas();
      
      instance = this;
      
      final SurfaceHolder holder = getHolder();
      holder.addCallback(this);
     
      // Sizes Display from the current width and height; if either is 0, onSizeChanged does
      // nothing.
      this.onSizeChanged(this.getWidth(), this.getHeight(), -1, -1);
   }	    
	
	public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{    
	}
	
	public final void surfaceCreated(SurfaceHolder holder) 
	{
	}
	
	public final void surfaceDestroyed(SurfaceHolder holder) 
	{
	}	
	
    public final static Paint p = new Paint();
    
    /**
     * When set, redrawCanvas finishes this activity after the next draw and clears the field.
     */
    public static CoreMapActivity mapActivity = null;
    
    final public void redrawCanvas()
    {            	
    	SurfaceHolder holder = this.getHolder();
        Canvas c = null;
		try 
		{
        
			c = holder.lockCanvas(null);
			synchronized (holder) 
			{
				this.onDraw(c);
			}
		} 
		finally 
		{

			if (c != null) 
			{
                holder.unlockCanvasAndPost(c);
			}
			
			// Finish when everything is done
			if (mapActivity != null)
			{
				mapActivity.finish();	
				mapActivity = null;
			}						

		}	    	
    }
    
    public static int drawState = 0;
    
	public final void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		boolean lSkipPaint = false;
		
		// While paused, painting is skipped if the current page is a map screen.
		if (MidletApp.paused && MidletApp.loader != null && MidletApp.loader.page != null)
			lSkipPaint = MidletApp.loader.page.isMapScreen;					
		
		// A missing bitmap is created on demand from the view's size.
		if (Display.bitmap == null)
			this.onSizeChanged(this.getWidth(), this.getHeight(), -1, -1);
	    
		if (!lSkipPaint)
			Display.repaint();	      
		
        if (canvas != null && Display.bitmap != null)
           canvas.drawBitmap(Display.bitmap, 0, 0, p);
        
        // The bar is drawn only for screen states other than 0 and 3, and not while painting is
        // skipped.
        if (MidletApp.loader != null && MidletApp.loader.screenState != 3 && MidletApp.loader.screenState != 0 && !lSkipPaint)
		{
        	MapHintBar.draw(canvas, this.getWidth(), this.getHeight());
        	PanelRenderer.resizeView(this);
		}
    }   
	
    @Override
    final protected void onSizeChanged(int w, int h, int ow, int oh)
    {
    	// Zero sizes are ignored, so Display is never created empty.
    	if (w > 0 && h > 0)
    	{
	    	if (MidletApp.running || MapHintBar.tabsActive)
	    	{
		        // loadConfig runs first so barHeight is current. A height of 800 with an 80-pixel
		        // bar gives a Display 720 pixels high.
		        MapHintBar.loadConfig(MidletApp.barConfig, w, h);
		        Display.create(w, h - MapHintBar.barHeight);    	    		
	    	}
	    	else
	    	{
		        Display.create(w, h);    		   	    		
	    	}
    	}        
    }    
	
    /**
     * Every touch is consumed; the touch handler passes it on to the bar and the engine.
     */
    final public boolean onTouchEvent(MotionEvent event) 
    {
    	if (CoreAndroid.touchHandler != null)
    	{
    		CoreAndroid.touchHandler.onTouch(event);
    	}
    	return true;
    }
}
