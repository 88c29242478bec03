package unnamed;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;

public final class Painter {
	public static Canvas canvas = null;

	public int offsetX = 0;

	public int offsetY = 0;

	public FontSpec style = FontSpec.createDefault();

	private int color = 0;

	private Paint paint = new Paint();

	public Painter(Canvas canvas) {
		canvas.setMatrix(null);
		// The canvas is static, so every Painter, including ones made by Image.getPainter, draws
		// onto the most recently constructed canvas.
		Painter.canvas = canvas;
		setTextStyle(FontSpec.createDefault());
	}

	// anchor bits: 0x20 right, 8 horizontal centre, 0x10 bottom, 4 vertical centre
	public static void drawImage(Image image, int x, int y, int anchor) {
		if (canvas == null || image == null) {
			return;
		}
		// Anchor bits shift the top-left corner, e.g. width 40 with bit 8 moves x left by 20.
		if ((anchor & 0x20) == 32)
			x -= image.getWidth();
		if ((anchor & 8) == 8)
			x -= image.getWidth() >> 1;
		if ((anchor & 0x10) == 16)
			y -= image.getHeight();
		if ((anchor & 4) == 4)
			y -= image.getHeight() >> 1;
		canvas.drawBitmap(image.getBitmap(), x, y, new Paint());
	}

	public static void drawScaledImage(Image image, 
									   int x, 
									   int y, 
									   int percent) {
		if (canvas == null || image == null) {
			return;
		}

		Matrix matrix = new Matrix();
		matrix.setScale(percent / 100F, percent / 100F);
		// The translation is applied after the scale, so the position itself is not scaled: 50% at
		// x = 10 still starts at x = 10.
		matrix.postTranslate(x, y);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);

		canvas.drawBitmap(image.getBitmap(), matrix, paint);

	}

	public static void setClipRect(int x, int y, int width, int height) {
		if (canvas == null) {
			return;
		}
		// REPLACE discards any earlier clip.
		canvas.clipRect(x, y, x + width, y + height, Region.Op.REPLACE);
	}

	/**Intersects the current clip with the given rectangle
	 * 
	 * @param x - left x coordinate
	 * @param y - top y coordinate
	 * @param width - width in pixels
	 * @param height - height in pixels
	 */
	public static void intersectClipRect(int x, int y, int width, int height) {
		if (canvas == null) {
			return;
		}
		canvas.clipRect(x, y, x + width, y + height, Region.Op.INTERSECT);
	}

	public final int getColor() {
		return color;
	}
	
	public final void setColor(int crgb) {
		this.color = crgb;
		// Alpha is forced opaque for drawing, while getColor returns the value as given, e.g.
		// 0x336699 draws as 0xFF336699.
		paint.setColor(0xFF << 24 | crgb);
	}
	
	public final void translate(int dx, int dy) {
		if (canvas == null) {
			return;
		}

		// Offsets track the total translation and only change when the canvas is translated too.
		offsetX += dx;
		offsetY += dy;
		canvas.translate(dx, dy);
	}
	
	public final void fillRect(int x, int y, int width, int height) {
		if (canvas == null) {
			return;
		}
		
		// The style is set on every call because the paint is shared with the stroke methods.
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(x, y, x + width, y + height, paint);
	}
	
	public final void drawText(String str, int x, int y, int anchor) {
		int w = style.measureWidth(str);
		int h = style.getHeight();

		if ((anchor & 0x20) == 32)
			x -= w;

		if ((anchor & 8) == 8)
			x -= (w >> 1);

		if ((anchor & 0x10) == 16)
			y -= h;

		if ((anchor & 4) == 4)
			y -= (h >> 1);

		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		// Canvas places text by its baseline, so the style's ascent is added to the anchored top.
		canvas.drawText(str, x, y + style.getAscent(), paint);
		// Anti-aliasing is turned back off so shapes drawn later with the shared paint stay
		// aliased.
		paint.setAntiAlias(false);

	}
	
	public final void setTextStyle(FontSpec fontSpec) {
		paint.setTypeface(fontSpec.typeface);
		paint.setTextSize(fontSpec.textSize);
		paint.setUnderlineText(fontSpec.underlined);
		style = fontSpec;
	}
	
	public final FontSpec getTextStyle() {
		return style;
	}
	
	public final void strokeRect(int x, int y, int width, int height) {
		if (canvas == null) {
			return;
		}		
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(x, y, x + width, y + height, paint);
	}
	
	public final void strokeLine(int x1, int y1, int x2, int y2) {
		if (canvas == null) {
			return;
		}
		
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawLine(x1, y1, x2, y2, paint);
	}
	
	public final void drawRoundLine(int x, int y, int endX, int endY) {
		if (canvas == null) {
			return;
		}

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4F);
		paint.setAntiAlias(true);
		paint.setStrokeCap(Paint.Cap.ROUND);
		canvas.drawLine(x, y, endX, endY, paint);
		paint.setStrokeWidth(1F);
		paint.setAntiAlias(false);
	}
	
	public final void fillCircle(int x, int y, int width, int height) {
		if(canvas != null) {
			paint.setStyle(Paint.Style.FILL);
			canvas.drawArc(new RectF(x, y, x + width, y + height), 0.0F, 360F, true, paint);
		}
	}
	
	public final void strokeCircle(int x, int y, int width, int height) {
		if(canvas != null) {
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawArc(new RectF(x, y, x + width, y + height), 0.0F, 360F, true, paint);
		}
	}

	/**
	 * Opacity picks the alpha, from 0xBB at 10 or more down to 0x02 at 1; 0 or below leaves a fully
	 * transparent color. rgb is OR-ed under the alpha, so its top byte should be zero.
	 */
	public static void drawShadowBar(int x, int y, int height, int rgb, int opacity) {
		if (canvas != null) {

			int color = 0;
			Paint info = new Paint();
			info.setStyle(Paint.Style.FILL);

			if (opacity >= 10)
				color = (0xBB << 24) | rgb;
			else {
				if (opacity == 9)
					color = (0x99 << 24) | rgb;
				if (opacity == 8)
					color = (0x77 << 24) | rgb;
				if (opacity == 7)
					color = (0x60 << 24) | rgb;
				if (opacity == 6)
					color = (0x46 << 24) | rgb;
				if (opacity == 5)
					color = (0x28 << 24) | rgb;
				if (opacity == 4)
					color = (0x20 << 24) | rgb;
				if (opacity == 3)
					color = (0x13 << 24) | rgb;
				if (opacity == 2)
					color = (0x09 << 24) | rgb;
				if (opacity == 1)
					color = (0x02 << 24) | rgb;
			}

			info.setColor(color);
			// The bar is 7 px wide and height tall; one-pixel lines inset at each end soften the
			// corners, e.g. x = 100 gives a rect over 100..107 and lines over 101..105.
			canvas.drawRect(new RectF(x, y, x + 7, y + height), info);
			canvas.drawLine(x + 1, y - 1, x + 7 - 2, y - 1, info);
			canvas.drawLine(x + 1, y + height, x + 7 - 2, y + height, info);
		}
	}
}
