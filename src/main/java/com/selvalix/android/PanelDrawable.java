/*
 * Paints the panel.png asset stretched to the full canvas width and to the fixed height given at
 * construction; alpha and color filter calls have no effect.
 */
package com.selvalix.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.selvalix.mobile.MidletApp;

import java.io.InputStream;

public final class PanelDrawable extends Drawable
{
	private int height = 0;
	private Paint paint = null;

	private Bitmap panelBitmap = null;
	
	public PanelDrawable(int h)
	{
		height = h;
		panelBitmap = loadBitmap("panel.png");
	}

	/**
	 * Returns null if the asset cannot be opened, decoded or closed.
	 */
	private static Bitmap loadBitmap(String icon)
	{
		Bitmap bmp = null;
		InputStream is = null;
		try {
			is = MidletApp.openAssetStream("/and/" + icon);
			bmp = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception ignore) {
			bmp = null;
		}
		return bmp;
	}
	
	@Override
	public final void draw(Canvas canvas)
	{
		// Scales the whole bitmap into the rectangle from 0,0 to canvas width by height;
		// drawBitmap accepts a null paint and draws with defaults.
		canvas.drawBitmap(panelBitmap, new Rect(0, 0, panelBitmap.getWidth(), panelBitmap.getHeight()), new Rect(0, 0, canvas.getWidth(), height), paint);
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
}
