/*
 * Base for anything Display can show: paint is required, and the input and lifecycle hooks do
 * nothing by default. Display.show sets owner on the new current screen and clears it on the
 * previous one. flush redraws the map view when one exists.
 */
package unnamed;

import com.selvalix.android.MapDrawView;

public abstract class Screen {

	public Display owner = null;
 
    public void onSizeChanged(int w, int h) { }
    
    public abstract void paint(final Painter graphics);

    public void onPointerPressed(final int x, final int y) { }

    public void onPointerReleased(final int x, final int y) { }    

    public void onPointerDragged(final int x, final int y) { }

    public void onShow() { }

	public void onKeyPressed(int key) { }

	public static void flush() {
		if (MapDrawView.instance != null)
			MapDrawView.instance.redrawCanvas();
	}
    
}
