/*
 * Keeps one Display holding a bitmap-backed buffer canvas and the current Screen. show switches
 * the current screen, moves owner to the new one and calls Screen.flush to redraw the map view.
 * repaint paints the current screen into the buffer. getInstance creates a 320x480 display when
 * none exists, and create replaces it with a new size.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.selvalix.android.CoreAndroid;

public final class Display {

	public static Display instance = null;
	public static Screen current = null;
	
	public static int width = 0;
	public static int height = 0;
	public static Canvas canvas = null;

	public static Bitmap bitmap = null;	
	public static Canvas bufferCanvas = null;
	private static Painter pendingGraphics = null;	

	private Display(final int w, final int h) {
		// canvas and bufferCanvas are the same Canvas over the new bitmap; an existing loader is
		// resized to match.
		canvas = bufferCanvas = new Canvas( bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888) );	
		pendingGraphics = null;
		width = w;
		height = h;
		instance = this;
		if (com.selvalix.mobile.MidletApp.loader != null) com.selvalix.mobile.MidletApp.loader.resize(w, h);	
	}
	
	public static Display getInstance() {
		if (instance == null) create(320, 480);
		return instance;
	}

	public static void create(final int w, final int h) {
		instance = new Display(w, h);
	}


	public static void initPlatform() {
		CoreAndroid.init();
	}
	

	/**
	 * Ends the program by finishing the main activity.
	 */
	public static void exit() {
		CoreAndroid.activity.finish();
	}

	public static Screen getCurrent() {
		return current;
	}
	
	
	/**
	 * Painters share one canvas, so painting holds Painter's lock (see GameCanvas.measureTitleOffset).
	 */
	public static void repaint() {
		if (current!=null)
			synchronized (Painter.class) {
				current.paint(new Painter(bufferCanvas));
			}
	}
	
	/**
	 * A Caption is ignored and an EditItem only opens its dialog; neither becomes current.
	 */
	public final void show(final Screen next) {
		if (next instanceof Caption) return; 		
		if (next instanceof EditItem) {
			((EditItem)next).refresh();
			return;
		}
		if (current != null) 
			current.owner=null;
		current = next;
		current.owner=this;
		Screen.flush();
	}
	
}
