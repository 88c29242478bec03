package unnamed;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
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

	public static void drawScaledImage(Image im, 
									   int aX, 
									   int aY, 
									   int pInPercent) {
		if (canvas == null || im == null) {
			return;
		}

		Rect src = new Rect(aX, aY, im.getWidth(), im.getHeight());
		Rect dst = new Rect(aX, aY, im.getWidth() + 10, im.getHeight() + 10);
		Matrix matrix = new Matrix();
		matrix.setScale(pInPercent / 100F, pInPercent / 100F);
		// The translation is applied after the scale, so the position itself is not scaled: 50% at
		// aX = 10 still starts at x = 10.
		matrix.postTranslate(aX, aY);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);

		canvas.drawBitmap(im.getBitmap(), matrix, paint);

	}

	public static void setClipRect(int x1, int y1, int x2, int y2) {
		if (canvas == null) {
			return;
		}
		// X2 and y2 are width and height; REPLACE discards any earlier clip.
		canvas.clipRect(x1, y1, x1 + x2, y1 + y2, Region.Op.REPLACE);
	}

	/**Intersects the current clip with the given rectangle
	 * 
	 * @param x1 - left x coordinate
	 * @param y1 - top y coordinate
	 * @param x2 - width in pixels
	 * @param y2 - height in pixels
	 */
	public static void intersectClipRect(int x1, int y1, int x2, int y2) {
		if (canvas == null) {
			return;
		}
		canvas.clipRect(x1, y1, x1 + x2, y1 + y2, Region.Op.INTERSECT);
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
	
	public final void drawRoundLine(int x, int y, int width, int height) {
		if (canvas == null) {
			return;
		}

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4F);
		paint.setAntiAlias(true);
		paint.setStrokeCap(Paint.Cap.ROUND);
		// Width and height are used as the end point of the line.
		canvas.drawLine(x, y, width, height, paint);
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
	 * Op picks the alpha, from 0xBB at 10 or more down to 0x02 at 1; op 0 or below leaves a fully
	 * transparent color. R is OR-ed under the alpha, so its top byte should be zero.
	 */
	public static void drawShadowBar(int x1, int y1, int y2, int r, int op) {
		if (canvas != null) {

			int alpha = 0;
			Paint info = new Paint();
			info.setStyle(Paint.Style.FILL);

			if (op >= 10)
				alpha = (0xBB << 24) | r;
			else {
				if (op == 9)
					alpha = (0x99 << 24) | r;
				if (op == 8)
					alpha = (0x77 << 24) | r;
				if (op == 7)
					alpha = (0x60 << 24) | r;
				if (op == 6)
					alpha = (0x46 << 24) | r;
				if (op == 5)
					alpha = (0x28 << 24) | r;
				if (op == 4)
					alpha = (0x20 << 24) | r;
				if (op == 3)
					alpha = (0x13 << 24) | r;
				if (op == 2)
					alpha = (0x09 << 24) | r;
				if (op == 1)
					alpha = (0x02 << 24) | r;
			}

			info.setColor(alpha);
			// The bar is 7 px wide and y2 tall; one-pixel lines inset at each end soften the
			// corners, e.g. x1 = 100 gives a rect over 100..107 and lines over 101..105.
			canvas.drawRect(new RectF(x1, y1, x1 + 7, y1 + y2), info);
			canvas.drawLine(x1 + 1, y1 - 1, x1 + 7 - 2, y1 - 1, info);
			canvas.drawLine(x1 + 1, y1 + y2, x1 + 7 - 2, y1 + y2, info);
		}
	}
}
