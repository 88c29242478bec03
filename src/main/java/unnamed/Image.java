/*
 * Wraps an Android Bitmap that is either given, created blank, or decoded from an app asset, and
 * lazily hands out a Painter that draws onto it. The path constructors first run the private
 * loader, then reopen and decode the asset again and replace the bitmap with a scaled, opaque or
 * transparent copy. Any failure is caught and ignored, so bitmap can stay null; width and height
 * then read as 0.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.selvalix.mobile.MidletApp;

import java.io.InputStream;

public final class Image {
	private Bitmap bitmap = null;
	
	private Painter painter = null;
	
	public Image(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	
	private Image(String path) {
		try {
			InputStream is = MidletApp.openAssetStream(path);

			if (is != null) {
				Bitmap tmp = BitmapFactory.decodeStream(is);
				// The decoded image is copied into a newly created ARGB_8888 bitmap, which is
				// mutable, so the Canvas from getPainter can draw on it.
				this.bitmap = Bitmap.createBitmap(tmp.getWidth(), tmp.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas ca = new Canvas(this.bitmap);
				Paint p = new Paint();
				ca.drawBitmap(tmp, 0, 0, p);
				is.close();
			}
		} catch (Exception ex) {
		}
	}

	public Image(String path, int size) {
		this(path);
		try {
			InputStream is = MidletApp.openAssetStream(path);
			Bitmap tmp = BitmapFactory.decodeStream(is);
			is.close();
			// size is a percentage; 50 on a 200x100 asset gives 100x50, and the int cast truncates
			// fractions. RGB_565 keeps no alpha channel.
			this.bitmap = Bitmap.createBitmap((int)(tmp.getWidth() * (size / 100F)), (int)(tmp.getHeight() * (size / 100F)), Bitmap.Config.RGB_565);
			Matrix matrix = new Matrix();
			// The scale factor matches the target size, so the whole source fills the new bitmap.
			matrix.setScale(size / 100F, size / 100F);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);
			paint.setDither(true);
			Canvas ca = new Canvas(this.bitmap);
			ca.drawBitmap(tmp, matrix, paint);						
		} catch(Exception e) {}

	}

	public Image(String path, boolean isOpaque) {
		this(path);
		try {
			InputStream is = MidletApp.openAssetStream(path);
						
			if (is != null) {
				// Opaque images use RGB_565 with no alpha; others keep transparency in ARGB_8888.
				if(isOpaque) {
					Bitmap tmp = BitmapFactory.decodeStream(is);
					this.bitmap = Bitmap.createBitmap(tmp.getWidth(), tmp.getHeight(), Bitmap.Config.RGB_565);
					Canvas ca = new Canvas(this.bitmap);
					Paint p = new Paint();
					ca.drawBitmap(tmp, 0, 0, p);
				} else {
					Bitmap tmp = BitmapFactory.decodeStream(is);
					this.bitmap = Bitmap.createBitmap(tmp.getWidth(), tmp.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas ca = new Canvas(this.bitmap);
					Paint p = new Paint();
					ca.drawBitmap(tmp, 0, 0, p);
				}
				is.close();
			}			
		} catch (Exception ex) {
		}	
	}

	public static Image create(int width, int height) {
		return new Image(width, height);
	}

	public Image(int width, int height) {
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	public static Image load(String path) {
		return new Image(path);
	}

	public final Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * Reads from column 0, starting at row y.
	 */
	public final void getPixels(int[] colors, int stride, int y, int width, int height) {
		// Writes start at index 0 of colors, and stride is the array's row length.
		bitmap.getPixels(colors, 0, stride, 0, y, width, height);
	}

	/**
	 * Painter's constructor sets the static Painter.canvas, so the first call points every static
	 * Painter draw at this bitmap; later calls return the cached painter without doing so again.
	 */
	public final Painter getPainter() {
		if(painter == null) {
			painter = new Painter(new Canvas(bitmap));
		}
		return painter;
	}
	
	public final int getWidth() {
		if (bitmap == null)
			return 0;
		else
			return bitmap.getWidth();
	}	

	public final int getHeight() {
		if (bitmap == null) {
			return 0;
		} else {
			return bitmap.getHeight();
		}
	}	
}
