/*
 * Replaces SurfaceView's holder under Robolectric so that every lockCanvas draws into one bitmap
 * kept per view, and frame copies that bitmap out. Posting does nothing, so the bitmap always
 * holds what was drawn last.
 */
package com.selvalix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stands for the device's screen surface, which Robolectric leaves out: lockCanvas gives a canvas
 * over a bitmap of the view's size, so frames are drawn whole, bottom bar included, as on a
 * phone. Registered for every test in robolectric.properties.
 */
@Implements(SurfaceView.class)
public class DeviceSurface extends ShadowSurfaceView {
	@RealObject
	private SurfaceView view;
	private final Holder holder = new Holder();

	@Override
	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	/** A copy of the last frame posted to the surface, taken as the engine draws. */
	public static Bitmap frame(SurfaceView view) {
		Holder h = (Holder) view.getHolder();
		synchronized (h) {
			return h.screen == null ? null : h.screen.copy(Bitmap.Config.ARGB_8888, false);
		}
	}

	private final class Holder extends FakeSurfaceHolder {
		private Bitmap screen = null;

		@Override
		public Canvas lockCanvas() {
			return lockCanvas(null);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			// Before layout there is no size to draw at, so callers get no canvas.
			if (view.getWidth() == 0 || view.getHeight() == 0) return null;
			// The bitmap is kept while the size holds, so pixels a frame leaves undrawn keep the
			// previous frame's content; a new layout size, as after layout(0, 0, 800, 480), starts
			// a blank one.
			if (screen == null || screen.getWidth() != view.getWidth() || screen.getHeight() != view.getHeight()) {
				screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			}
			return new Canvas(screen);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
		}
	}
}
