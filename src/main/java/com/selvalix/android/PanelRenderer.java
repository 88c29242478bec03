/*
 * Draws the bottom hint bar and detects taps inside it. The bar has a stretched background panel,
 * icon buttons with highlight and fade effects, scroll arrows and labels. Bitmaps and text
 * settings live in static fields shared by all calls: reloadIcons resets the icon cache when
 * MapHintBar.itemHeight changes, loadCachedIcon fills it, and drawButton draws only cached icons.
 * configureText must run before text is drawn because it sets fontMetrics. Bar position, bar
 * height and view size come from MapHintBar.
 */
package com.selvalix.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Region.Op;
import android.graphics.Typeface;
import android.view.MotionEvent;

import com.selvalix.mobile.MidletApp;

import java.io.InputStream;
import java.util.HashMap;

public final class PanelRenderer {
	
	/**
	 * Icon size the cache was built for; it starts at 0, so the first reloadIcons call always
	 * loads.
	 */
	public static int itemHeight = 0;
	public static int panelWidth = 0;
	/**
	 * Keys have the form "<size>_<key><a|n>", for example "40_mapa"; values are square bitmaps
	 * itemHeight pixels wide.
	 */
	public static HashMap bitmapCache = null;
	public static Bitmap panelBitmap = null;
	public static Bitmap arrowLeft = null;
	public static Bitmap arrowRight = null;
	public static Paint textPaint = new Paint();
	public static FontMetricsInt fontMetrics;
	private static int touchDownX = 0;
	private static int touchDownY = 0;
	
	public static int maxTextWidth(String[] texts) {
		// Widest label in pixels, never less than the item height plus 10.
		int ret = MapHintBar.itemHeight+10;
		for(int i=0; i<texts.length; i++) {
			ret = Math.max(ret, measureText(texts[i]));
		}
		return ret;
	}
	
	/**
	 * Returns null when the asset cannot be opened or decoded.
	 */
	private static Bitmap loadBitmap(String assetPath) {
		Bitmap btm = null;
		try {
			InputStream bmpStream = MidletApp.openAssetStream(assetPath);
			btm = BitmapFactory.decodeStream(bmpStream);
			bmpStream.close();
		} catch(Exception e) {
			btm = null;			
		}
		return btm;
	}

	public static void loadPanel() {
		// Any failure leaves panelBitmap and panelWidth unchanged.
		try {
			InputStream bmpStream = MidletApp.openAssetStream("/and/panel.png");
			Bitmap btm1 = BitmapFactory.decodeStream(bmpStream);
			// Keeps the asset's width and stretches its height to barHeight: a 60-pixel-high asset
			// in a 90-pixel bar is scaled 1.5 times vertically.
			Bitmap btm2 = Bitmap.createBitmap(btm1.getWidth(), MapHintBar.barHeight, Bitmap.Config.ARGB_8888);
			Canvas cnv2 = new Canvas(btm2);
			cnv2.scale(1.0f, (float) (((double)MapHintBar.barHeight) / ((double)btm1.getHeight())));
			cnv2.drawBitmap(btm1, 0, 0, new Paint());
			panelBitmap = btm2;
			panelWidth = panelBitmap.getWidth();
			bmpStream.close();
		} catch(Exception e) {}
	}
	
	// handle touch
	public static void handleTouch(MotionEvent event) {				
		int x = (int) event.getX();
		int y = (int) event.getY();
		// Only touches at or below the bar's top edge count, and only while the app runs or the
		// tabs are active.
		if ( y < MapHintBar.barTop ) return;
        if ( ! MidletApp.running && ! MapHintBar.tabsActive ) return;

        if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
        	touchDownX = x;
        	touchDownY = y;
        }
        
        if ( event.getAction() == MotionEvent.ACTION_UP ) {
        	// A press and release count as a tap when neither axis moved 15 pixels or more: down
        	// at (10,300) and up at (20,305) give 10, so it is a tap.
        	int pointerLength = Math.max( Math.abs(touchDownX-x), Math.abs(touchDownY-y) ); 
        	if ( pointerLength < 15 ) {
                MapHintBar.handleTap(x,y); 
        	}
        }
        
	}
	
	// if needed, refresh the hintbar canvas
	public static void resizeView(MapDrawView view) {
		// Acts only when the running state has changed since the last call; barTop is reset and
		// onSizeChanged is called with -1 old sizes, so the view's size handling runs again.
		if ( MapHintBar.active != MidletApp.running ) {
			MapHintBar.barTop = 0;
			view.onSizeChanged(view.getWidth(), view.getHeight(), -1, -1);
			MapHintBar.active = MidletApp.running;
		}
	}
	
	// draw panel at given position
	public static void drawPanelAt(Object canvasObj, int x, int y) {
    	Canvas cnv = (Canvas) canvasObj;
		// panelBitmap must already have been loaded by loadPanel.
		cnv.drawBitmap(panelBitmap, x, y, MapDrawView.p);
	}
	
    // draws button
    public static void drawButton(Object canvasObj, String text, String itemType, int startX, int startY, int state, int anim, boolean hasAnim) {
    	// State 2 selects the "n" icon and states 0, 1 and 3 the "a" icon, and the key is
    	// lowercased: item height 40, type "Map" and state 2 give "40_mapn".
    	String key = PanelRenderer.itemHeight + "_" + itemType;
    	if ( state == 2 ) key += "n";
    	if ( state == 1 ) key += "a";
    	if ( state == 0 ) key += "a";
    	if ( state == 3 ) key += "a";
    	key = key.toLowerCase();
    	Bitmap btm = (Bitmap) PanelRenderer.bitmapCache.get(key);
    	// An uncached icon draws nothing, not even its label.
    	if ( btm == null ) return;
    	Canvas canvas = (Canvas) canvasObj;
    	int labelWidth = measureText(text);
    	int highlightWidth = Math.max(labelWidth, PanelRenderer.itemHeight);
    	// startX is the horizontal centre; the icon, the label and the highlight are each centred
    	// on it.
    	int iconLeft = startX - (PanelRenderer.itemHeight >> 1);
    	int textLeft = startX - (labelWidth >> 1);
    	int highlightLeft = startX - (highlightWidth >> 1);
    	int textHeight = getTextHeight();
    	Paint paint = new Paint();
    	paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        // State 1 draws a faint rounded box, filled and outlined, around the icon and the label.
        if ( state == 1 ) {
            paint.setStyle(Style.FILL);
            paint.setColor(0x30FFFFFF);
            canvas.drawRoundRect(new RectF(highlightLeft-4, startY-2, highlightLeft+highlightWidth+3, startY+PanelRenderer.itemHeight+5+textHeight), 5, 5, paint);
        	paint.setStyle(Style.STROKE);
            paint.setStrokeWidth(2);
        	paint.setColor(0x25FFFFFF);
            canvas.drawRoundRect(new RectF(highlightLeft-4, startY-2, highlightLeft+highlightWidth+3, startY+PanelRenderer.itemHeight+5+textHeight), 5, 5, paint);        	
        }
        // State 3 draws a taller box that reaches 10 pixels above the icon, plus a grey strip just
        // above the icon, clipped to the bar so nothing spills above barTop.
        if ( state == 3 ) {
            canvas.clipRect(0, MapHintBar.barTop, MapHintBar.viewWidth, MapHintBar.viewHeight);            
            if ( anim == 0 ) {
            	paint.setStyle(Style.FILL);
                paint.setColor(0xFF5B5B5B);
                canvas.drawRect(highlightLeft-4, startY-4, highlightLeft+highlightWidth+4, startY-1, paint);
                paint.setStyle(Style.FILL);
                paint.setColor(0x30FFFFFF);
                canvas.drawRoundRect(new RectF(highlightLeft-4, startY-10, highlightLeft+highlightWidth+3, startY+PanelRenderer.itemHeight+5+textHeight), 5, 5, paint);
            	paint.setStyle(Style.STROKE);
                paint.setStrokeWidth(2);
            	paint.setColor(0x25FFFFFF);
            	canvas.drawRoundRect(new RectF(highlightLeft-4, startY-10, highlightLeft+highlightWidth+3, startY+PanelRenderer.itemHeight+5+textHeight), 5, 5, paint);
            } else if ( anim > 5 ) {
            	// Fades in over anim 6 to 10 with opacity 1-(10-anim)/5: anim 8 gives 0.6, which
            	// is alpha 28 of 48. Values 1 to 5 draw nothing in this branch.
            	float opacity = 1.0f-((float)(10-anim)/(float)(5));
            	int composedAlpha = (int) (48.0f*opacity);
            	// Moving the alpha into the top byte and adding 0xFFFFFF gives white at that
            	// alpha.
            	composedAlpha = composedAlpha << 24;
            	paint.setStyle(Style.FILL);
                paint.setColor(0xFF5B5B5B);
                canvas.drawRect(highlightLeft-4, startY-4, highlightLeft+highlightWidth+4, startY-1, paint);            	
                paint.setStyle(Style.FILL);
                paint.setColor(composedAlpha+0xFFFFFF);
                canvas.drawRoundRect(new RectF(highlightLeft-4, startY-10, highlightLeft+highlightWidth+3, startY+PanelRenderer.itemHeight+5+textHeight), 5, 5, paint);
            	paint.setStyle(Style.STROKE);
                paint.setStrokeWidth(2);
                paint.setColor(composedAlpha+0xFFFFFF);
                canvas.drawRoundRect(new RectF(highlightLeft-4, startY-10, highlightLeft+highlightWidth+3, startY+PanelRenderer.itemHeight+5+textHeight), 5, 5, paint);
            }            
            // Replaces the bar clip with the full view, so later drawing is not clipped.
            canvas.clipRect(new RectF(0,0,MapHintBar.viewWidth, MapHintBar.viewHeight), Op.REPLACE);
        }
        // Fades out over anim 1 to 5 with opacity 1-anim/5: anim 1 gives alpha 38 and anim 5 gives
        // 0.
        if ( hasAnim ) {
        	canvas.clipRect(0, MapHintBar.barTop, MapHintBar.viewWidth, MapHintBar.viewHeight);
        	if ( anim > 0 && anim <= 5 ) {
        		float opacity = 1.0f-((float)(anim)/(float)(5));
        		int composedAlpha = (int) (48.0f*opacity);
        		composedAlpha = composedAlpha << 24;
            	paint.setStyle(Style.FILL);
                paint.setColor(0xFF5B5B5B);
                canvas.drawRect(highlightLeft-4, startY-4, highlightLeft+highlightWidth+4, startY-1, paint);            	
                paint.setStyle(Style.FILL);
                paint.setColor(composedAlpha+0xFFFFFF);
                canvas.drawRoundRect(new RectF(highlightLeft-4, startY-10, highlightLeft+highlightWidth+3, startY+PanelRenderer.itemHeight+5+textHeight), 5, 5, paint);
            	paint.setStyle(Style.STROKE);
                paint.setStrokeWidth(2);
                paint.setColor(composedAlpha+0xFFFFFF);
                canvas.drawRoundRect(new RectF(highlightLeft-4, startY-10, highlightLeft+highlightWidth+3, startY+PanelRenderer.itemHeight+5+textHeight), 5, 5, paint);            	
            }
            canvas.clipRect(new RectF(0,0,MapHintBar.viewWidth, MapHintBar.viewHeight), Op.REPLACE);
        }
        canvas.drawBitmap(btm, iconLeft, startY, null);
        PanelRenderer.textPaint.setColor(0xFFFFFFFF);
        PanelRenderer.textPaint.setAntiAlias(true);
        PanelRenderer.textPaint.setDither(true);
        PanelRenderer.textPaint.setFilterBitmap(true);
        PanelRenderer.textPaint.setSubpixelText(true);
        // textPaint is shared, so the white set above is applied again on every call before state
        // 2 turns the text grey.
        if ( state == 2 ) PanelRenderer.textPaint.setColor(0xFF808080);
        // Ascent is negative, so subtracting it puts the top of the text one pixel below the icon.
        canvas.drawText(text, textLeft, startY+PanelRenderer.itemHeight+1-fontMetrics.ascent, PanelRenderer.textPaint);
    }
	
    // draws left scroll arrow
    public static void drawLeftArrow(Object canvasObj, boolean pressed) {
        if ( arrowLeft != null ) {
        	// The arrow strip is 7 percent of the view width, kept within 20 to 35 pixels: a width
        	// of 400 gives 28, 200 gives 20 and 600 gives 35.
        	int itemWidth = (int) (((float)(MapHintBar.viewWidth)) * 0.07);
        	if ( itemWidth < 20 ) itemWidth = 20;
        	if ( itemWidth > 35 ) itemWidth = 35;
        	// Centres the arrow bitmap across the strip; vertical centring happens in the
        	// drawBitmap call.
        	int leftStart = ((itemWidth-arrowLeft.getWidth()) >> 1);
        	Canvas cnv = (Canvas) canvasObj;
        	Paint p = new Paint();
        	p.setStyle(Style.FILL_AND_STROKE);
        	if ( pressed ) 
        		p.setColor(0x45FFFFFF); 
        	else 
        		p.setColor(0x20FFFFFF);
            // A pressed arrow gets a brighter fill and a brighter edge line.
            cnv.drawRect(0, MapHintBar.barTop, itemWidth, MapHintBar.barTop+MapHintBar.barHeight, p);
            p.setStyle(Style.STROKE);
            if ( pressed ) 
            	p.setColor(0x62FFFFFF); 
            else 
            	p.setColor(0x37FFFFFF);
            cnv.drawLine(itemWidth, MapHintBar.barTop, itemWidth, MapHintBar.barTop+MapHintBar.barHeight, p);
            cnv.drawBitmap(arrowLeft, leftStart, MapHintBar.barTop + ((MapHintBar.barHeight-arrowLeft.getHeight()) >> 1), null);
        }
    }
    
    // loads icon into cache
    public static void loadCachedIcon(String cacheKey, boolean pressed) {
    	// Icons come from assets of at most 48 pixels: size 72 loads the 48-pixel file and scales
    	// it by 1.5.
    	int size = itemHeight;
    	cacheKey += pressed ? "a" : "n";
    	int assetSize = size;
        if ( assetSize > 48 ) assetSize = 48;
        // Any failure leaves the icon uncached, so drawButton skips it.
        try {
			InputStream bmpStream = MidletApp.openAssetStream("/and/"+assetSize+"_"+cacheKey+".png");
			Bitmap btm = BitmapFactory.decodeStream(bmpStream);
			Bitmap btm2 = Bitmap.createBitmap(size,size,Bitmap.Config.ARGB_8888);
			Canvas cnv2 = new Canvas(btm2);
			Paint p = new Paint();
			// At 48 pixels or less, the asset of the exact size is drawn unscaled.
			if ( size != assetSize ) {
	        	cnv2.scale((float)(((double)size)/48.0),(float)(((double)size)/48.0));	
	        	p.setAntiAlias(true);
	        	p.setDither(true);
	        	p.setFilterBitmap(true);
	        }
	        cnv2.drawBitmap(btm, 0, 0, p);
	        // drawButton looks up a lowercased key, so only icons stored under a lowercase
	        // cacheKey are found when drawing.
	        bitmapCache.put(size + "_" + cacheKey, btm2);
			bmpStream.close();
		} catch(Exception e) {}
    }
    
    // config text renderer
    public static void configureText(boolean bigContacts, boolean small) {
    	Typeface tf = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
    	// Small text uses size 8, otherwise 13 for bigContacts or 10, and fontMetrics is refreshed
    	// to match.
    	if ( small ) {
    		textPaint.setTypeface(tf);
        	textPaint.setTextSize(8);
        } else {
        	textPaint.setTypeface(tf);
        	textPaint.setTextSize(bigContacts ? 13 : 10);
        }
    	fontMetrics = textPaint.getFontMetricsInt();
    }
    
    // measures text width
    private static int measureText(String text) {
    	// Width in pixels with the fraction dropped.
    	return (int) PanelRenderer.textPaint.measureText(text);
    }
    
    // if needed, refresh caches and bitmaps
    public static void reloadIcons() {
    	// A size change leaves a new empty cache, so every icon must be loaded again with
    	// loadCachedIcon.
    	if ( itemHeight != MapHintBar.itemHeight ) {
        	bitmapCache = new HashMap();
        	itemHeight = MapHintBar.itemHeight;
        	arrowLeft = loadBitmap("/and/arrow_left.png");
        	arrowRight = loadBitmap("/and/arrow_right.png");
        }
    }

    // draws right scroll arrow
    public static void drawRightArrow(Object canvasObj, boolean pressed) {
        if ( arrowRight != null ) {
        	// Same strip sizing as the left arrow, placed against the right edge.
        	int itemWidth = (int) (((float)(MapHintBar.viewWidth)) * 0.07);
        	if ( itemWidth < 20 ) itemWidth = 20;
        	if ( itemWidth > 35 ) itemWidth = 35;
        	int leftStart = ((itemWidth-arrowRight.getWidth()) >> 1);
        	Canvas cnv = (Canvas) canvasObj;
        	Paint p = new Paint();
        	p.setStyle(Style.FILL_AND_STROKE);
        	if ( pressed ) 
        		p.setColor(0x45FFFFFF); 
        	else 
        		p.setColor(0x20FFFFFF);
            cnv.drawRect(MapHintBar.viewWidth-itemWidth, MapHintBar.barTop, MapHintBar.viewWidth, MapHintBar.barTop+MapHintBar.barHeight, p);
            p.setStyle(Style.STROKE);
            if ( pressed ) 
            	p.setColor(0x62FFFFFF); 
            else 
            	p.setColor(0x37FFFFFF);
            // The separator sits one pixel left of the strip.
            cnv.drawLine(MapHintBar.viewWidth-itemWidth-1, MapHintBar.barTop, MapHintBar.viewWidth-itemWidth-1, MapHintBar.barTop+MapHintBar.barHeight, p);
            cnv.drawBitmap(arrowRight, MapHintBar.viewWidth-itemWidth+leftStart, MapHintBar.barTop + ((MapHintBar.barHeight-arrowRight.getHeight()) >> 1), null);
        }
    }

    // return the height of the active text style
    public static int getTextHeight() {
    	// Refills fontMetrics and returns the font's recommended line spacing.
    	return PanelRenderer.textPaint.getFontMetricsInt(fontMetrics);
    }
	
}
