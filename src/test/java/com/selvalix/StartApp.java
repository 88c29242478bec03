/*
 * Runs the program once under native graphics and writes its current screen to a PNG file for a
 * person to look at. It then names the page being shown.
 */
package com.selvalix;

import android.graphics.Bitmap;

import com.selvalix.android.CoreAndroid;
import com.selvalix.mobile.App;
import com.selvalix.mobile.MidletApp;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): launches CoreAndroid from the launcher intent with the shipped
 * assets, waits for the engine's first page, saves the screen as target/start.png and prints
 * which page it shows. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		App.start();
		// Gives the engine thread a further 300 ms of real time to draw before the frame is taken.
		App.pause(300);
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument 100 has no effect.
			DeviceSurface.frame(CoreAndroid.view).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Showing page " + MidletApp.loader.pageIndex + " ("
				+ MidletApp.loader.page.firstItem.text + "), saved " + png.getPath());
	}
}
