/*
 * Draws a map marker whose bitmap depends on type: 1 uses "mn", 2 "ma", 3 "gps" and 4 "here", all
 * from /ti/. These images are cached in static fields shared by every marker, so each is decoded
 * only once. An optional extra icon from /i/ is drawn over the marker. The drawable's origin is
 * the marker tip at bottom center, which the bounds set in PoiOverlay rely on.
 */
package com.selvalix.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.selvalix.mobile.MidletApp;
import com.selvalix.mobile.GameCanvas;

import java.io.InputStream;

public final class MarkerDrawable extends Drawable
{
	private static Bitmap mnBitmap = null;
	private static Bitmap maBitmap = null;
	private static Bitmap gpsBitmap = null;
	private static Bitmap hereBitmap = null;
	
	private static Paint paint = new Paint();

	private Bitmap extraBitmap = null;
	
	private Bitmap bitmap = null;
	
	private int type = 0;
	
	public MarkerDrawable(int t, int iconIndex)
	{
		type = t;
		if (type == 1) 
		{
			// Normal
			mnBitmap = loadCached("mn", mnBitmap);
			bitmap = mnBitmap;
		}
		if (type == 2) 
		{
			// Active
			maBitmap = loadCached("ma", maBitmap);
			bitmap = maBitmap;
		}
		if (type == 3)
		{
			gpsBitmap = loadCached("gps", gpsBitmap);
			bitmap = gpsBitmap;
		}
		if (type == 4)
		{
			hereBitmap = loadCached("here", hereBitmap);
			bitmap = hereBitmap;
		}
		
		// -1 means no overlay icon. Otherwise the index selects a number in GameCanvas.imageIndex,
		// and that number names "/i/<number>".
		if (iconIndex != -1)
		{
			short iconNumber = GameCanvas.imageIndex[iconIndex];

			InputStream is = null;
			try {
				is = MidletApp.openAssetStream("/i/" + iconNumber);
				Bitmap bmp = BitmapFactory.decodeStream(is);
				is.close();
				extraBitmap = bmp;
			} catch (Exception ignore) {
				extraBitmap = null;
			}
		}
	}
	
	private static Bitmap loadCached(String bitmapName, Bitmap preload)
	{
		// A null result is not cached, so a failed load is retried on the next call.
		if (preload != null) return preload;
		else
		{
			InputStream is = null;
			try {
				is = MidletApp.openAssetStream("/ti/" + bitmapName);
				Bitmap bmp = BitmapFactory.decodeStream(is);
				is.close();
				return bmp;
			} catch (Exception ignore) {
				return null;
			}
		}
	}

	public final int getType()
	{
		return type;
	}
	
	/**
	 * Only types 1 and 2 swap the bitmap; any other value updates type but keeps the current
	 * image.
	 */
	public final void setType(int t)
	{
		type = t;
		if (type == 1) 
		{
			mnBitmap = loadCached("mn", mnBitmap);
			bitmap = mnBitmap;
		}
		if (type == 2) 
		{
			maBitmap = loadCached("ma", maBitmap);
			bitmap = maBitmap;
		}
		// Asks the hosting view to redraw with the new bitmap.
		invalidateSelf();
	}

	@Override
	public final void draw(Canvas canvas)
	{
		// Centers horizontally on the origin and places the bottom 3 px below it: a 20×30 bitmap
		// spans x -10 to 10 and y -27 to 3.
		canvas.drawBitmap(bitmap, -(bitmap.getWidth() >> 1), -bitmap.getHeight() + 3, paint);
		// The extra icon sits 4 px right of and 7 px below the marker's top-left corner.
		if (extraBitmap != null) canvas.drawBitmap(extraBitmap, -(bitmap.getWidth() >> 1) + 4, -bitmap.getHeight() + 7, paint);
	}
	@Override
	public final int getOpacity()
	{
		return 0;
	}
	@Override
	public final void setAlpha(int alpha) {}
	@Override
	public final void setColorFilter(ColorFilter cf) {}
	public final int getIntrinsicHeight()
	{
		// Returns 0 for a type outside 1 to 4, where no bitmap is chosen.
		if (bitmap == null) return 0;
		return bitmap.getHeight();
	}
	public final int getIntrinsicWidth()
	{
		if (bitmap == null) return 0;
		return bitmap.getWidth();
	}
}
