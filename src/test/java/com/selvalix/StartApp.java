package com.selvalix;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.selvalix.android.CoreAndroid;
import com.selvalix.mobile.MidletApp;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.selvalix", CoreAndroid.class.getName());
		Robolectric.buildActivity(CoreAndroid.class, launcher).setup();
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end && (MidletApp.loader == null || MidletApp.loader.page == null
				|| MidletApp.loader.screenState != 1 || MidletApp.loader.stateCounter < 5)) {
			Thread.sleep(50);
		}
		Thread.sleep(300);
		Bitmap screen = Bitmap.createBitmap(CoreAndroid.view.getWidth(), CoreAndroid.view.getHeight(), Bitmap.Config.ARGB_8888);
		CoreAndroid.view.onDraw(new Canvas(screen));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Showing page " + MidletApp.loader.pageIndex + " ("
				+ MidletApp.loader.page.firstItem.text + "), saved " + png.getPath());
	}
}
