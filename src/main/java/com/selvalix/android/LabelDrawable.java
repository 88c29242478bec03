/*
 * Draws a toolbar button as an icon with a centered text label beneath it. It picks the "a" or "n"
 * bitmap, and white or grey text, depending on whether the view state includes enabled, and adds a
 * translucent rounded box while pressed. The text paint and font metrics are static and shared by
 * every label. configurePaints must therefore run before any LabelDrawable is built, because the
 * constructor measures text with textPaint and draw reads fontMetrics.
 */
package com.selvalix.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.selvalix.mobile.MidletApp;

import java.io.InputStream;

public final class LabelDrawable extends Drawable
{
	private static Paint boxPaint = new Paint();
	public static Paint textPaint = new Paint();
	public static Paint.FontMetricsInt fontMetrics;

	private Bitmap enabledBitmap = null;
	private Bitmap disabledBitmap = null;
	private String label = null;
	private int width = 0;
	private int textWidth = 0;
	
	public LabelDrawable(String imageName, String text)
	{
		// label is assigned before getIntrinsicWidth is called, because that method returns 0
		// while label is null.
		label = text;
		enabledBitmap = loadBitmap(imageName + "a.png");
		disabledBitmap = loadBitmap(imageName + "n.png");
		width = getIntrinsicWidth();
		textWidth = measureTextWidth(text);
	}

	/**
	 * Fills the shared fontMetrics and returns the recommended line spacing in pixels.
	 */
	public static int getFontHeight()
	{
		return textPaint.getFontMetricsInt(fontMetrics);
	}

	private static int measureTextWidth(String text)
	{
		return (int) textPaint.measureText(text);
	}
	
	public static void configurePaints(boolean landscape, boolean oldHTC) 
	{
		Typeface font = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);

		if (oldHTC)
		{
			textPaint.setTypeface(font);
			textPaint.setTextSize(8);
		}
		else
		{
			textPaint.setTypeface(font);      
			// 13 px in landscape and 10 px in portrait; the oldHTC branch uses 8 px in either
			// orientation.
			textPaint.setTextSize(landscape ? 13 : 10);
		}
		fontMetrics = textPaint.getFontMetricsInt();
      
		textPaint.setColor(Color.WHITE);
		textPaint.setAntiAlias(true);
 		textPaint.setDither(true);
		textPaint.setFilterBitmap(true);
   		textPaint.setSubpixelText(true);		
	}
	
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
		boolean pressed = false;
		// Starts as disabled and clears only when state_enabled is present, so an empty state set
		// draws the grey "n" look.
		boolean disabled = true;
		int[] states = getState();
		for (int i = 0; i < states.length; i++)
		{
			if (states[i] == android.R.attr.state_pressed) pressed = true;
			if (states[i] == android.R.attr.state_enabled) disabled = false;
		}
		
		if (pressed == true)
		{
			boxPaint.setStyle(Paint.Style.FILL);
			boxPaint.setColor(0x30ffffff);
			// The box is as tall as the font height plus the icon height plus 10 px, which covers
			// the 3 px icon offset and the text below it.
			canvas.drawRoundRect(new RectF(0, 0, width, getFontHeight() + 10 + enabledBitmap.getHeight()), 5, 5, boxPaint);

			boxPaint.setStyle(Paint.Style.STROKE);
			boxPaint.setStrokeWidth(2);
			boxPaint.setColor(0x25ffffff);
			canvas.drawRoundRect(new RectF(1, 1, width - 1, getFontHeight() + 10 + enabledBitmap.getHeight() - 1), 5, 5, boxPaint);
		}
		
		boxPaint.setColor(0xff000000);
		boxPaint.setStyle(Paint.Style.STROKE);

		if (disabled)
		{
			// Centers the icon horizontally 3 px from the top: with width 50 and a 32 px icon, x
			// is 9.
			canvas.drawBitmap(disabledBitmap, (width - disabledBitmap.getWidth()) >> 1, 3, boxPaint);
		}
		else
		{
			canvas.drawBitmap(enabledBitmap, (width - enabledBitmap.getWidth()) >> 1, 3, boxPaint);
		}
		if (disabled)
		{
			textPaint.setColor(0xff808080);
		}
		else
		{
			textPaint.setColor(0xffffffff);
		}
		// ascent is negative, so the baseline falls one ascent below a point 6 px under the icon;
		// the enabled bitmap's height is used in both states.
		canvas.drawText(label, (width - textWidth) >> 1, 6 + enabledBitmap.getHeight() - fontMetrics.ascent, textPaint);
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
	public final int getIntrinsicWidth()
	{
		if (label == null) return 0;
		if (enabledBitmap == null) return 0;
		// Takes the wider of icon and text and adds 10 px of padding: a 32 px icon and 40 px text
		// give 50.
		return Math.max(enabledBitmap.getWidth(), measureTextWidth(label)) + 10;
	}
}
