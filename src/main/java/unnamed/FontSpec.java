/*
 * Builds an Android Paint for a font described by an index, style flags and a size code, choosing
 * the pixel size from the screen size. Width, height and ascent queries are answered from that
 * Paint. Instances are made only through create or createDefault.
 */
package unnamed;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.selvalix.mobile.GameCanvas;

public final class FontSpec {

	Paint paint = new Paint();
	
	/**
	 * Pixel sizes for screens whose longer side is at most 480, in size code order 3, 0, 1, 2.
	 */
	private static int SMALL_LOW = 13;
	private static int SMALL_HIGH = 16;
	private static int MEDIUM_LOW = 20;
	private static int LARGE_LOW = 24;

	/**
	 * Pixel sizes for larger screens, in the same size code order.
	 */
	private static int SMALL_WIDE = 17;
	private static int MEDIUM_WIDE = 22;
	private static int LARGE_WIDE = 26;
	private static int XLARGE_WIDE = 30;
	
	private int index = 0;
	private int size = 0;
	private int flags = 0;

	public Typeface typeface = Typeface.DEFAULT;
	public int style = Typeface.NORMAL;
	public boolean underlined = false;	
	public int textSize = MEDIUM_LOW;
	
	Paint.FontMetricsInt metrics;

	private FontSpec(int index, int flags, int size) {
		this.index = index;
		this.size = size;
		this.flags = flags;
		typeface = Typeface.DEFAULT;
		
		// Flag bits: 1 is bold, 2 is italic (both together give bold italic) and 4 is underline;
		// style starts as NORMAL.
		if ( (flags & 0 ) == 0) style = Typeface.NORMAL;
		if ( (flags & 1 ) == 1) style = Typeface.BOLD;
		if ( (flags & 2 ) == 2) {
			style = Typeface.ITALIC;
			if ( (flags & 1 ) == 1) style = Typeface.BOLD_ITALIC;			
		}
		if ( (flags & 4 ) == 4) underlined = true;
		
		// Example: size code 1 gives 20 px on a 320x480 screen and 26 px on 720x1280. Any other
		// code keeps the default of 20.
		if (
				Math.max(GameCanvas.screenWidth, GameCanvas.screenHeight) <= 480)
		{
			if (size==3) textSize = SMALL_LOW;
			if (size==0) textSize = SMALL_HIGH;
			if (size==1) textSize = MEDIUM_LOW;
			if (size==2) textSize = LARGE_LOW;
		} else {
			if (size==3) textSize = SMALL_WIDE;
			if (size==0) textSize = MEDIUM_WIDE;
			if (size==1) textSize = LARGE_WIDE;
			if (size==2) textSize = XLARGE_WIDE;
		}

		typeface = Typeface.create(typeface, style);
		paint.setTypeface(typeface);
		paint.setTextSize(textSize);
		paint.setUnderlineText(underlined);
		
		// metrics is filled once here and reused by getHeight and getAscent.
		metrics = paint.getFontMetricsInt();
	}
	
	
	public static FontSpec create(int index, int flags, int size) {
		return new FontSpec(index, flags, size);
	}
	
	public static FontSpec createDefault() {
		// Bold, with size code 0.
		return new FontSpec(0, 1, 0);
	}
	
	public final int getIndex() {
		return index;
	}
	
	public final int measureWidth(String text) {
	    return (int)paint.measureText(text);
	}

	public final int getSize() {
		return size;
	}
	

	public final int getFlags() {
		return flags;
	}
	

	/**
	 * Returns the paint's recommended line spacing and refreshes metrics.
	 */
	public final int getHeight() {
		return paint.getFontMetricsInt(metrics);
	}
	

	/**
	 * Android reports ascent as a negative offset, so it is negated to give a positive height
	 * above the baseline.
	 */
	public final int getAscent() {
		return -metrics.ascent;
	}
	
}
