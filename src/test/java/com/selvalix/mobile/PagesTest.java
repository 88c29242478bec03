package com.selvalix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.Display;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PagesTest {

	private static boolean shows(int rgb, int x0, int y0, int x1, int y1) {
		Bitmap b = Display.bitmap;
		for (int y = Math.max(0, y0); y < Math.min(b.getHeight(), y1); y++)
			for (int x = Math.max(0, x0); x < Math.min(b.getWidth(), x1); x++)
				if ((b.getPixel(x, y) & 0xFFFFFF) == rgb) return true;
		return false;
	}

	/** J02: the start page shows its styled text and its picture. */
	@Test
	public void pageShowsStyledTextAndPicture() {
		App.start();
		MenuItem styled = App.item("Welcome");
		int[] at = App.where(styled);
		assertTrue("blue text line", shows(0x1F4E8C, 0, at[1] - styled.height / 2, 320, at[1] + styled.height / 2));
		MenuItem picture = null;
		for (Object o : App.screen().items) if (((MenuItem) o).sprite.count == 1) picture = (MenuItem) o;
		int[] pic = App.where(picture);
		assertTrue("sky of the picture", shows(0x7FB7E6, 0, pic[1] - 28, 320, pic[1] + 28));
		assertTrue("grass of the picture", shows(0x3C8D2F, 0, pic[1] - 28, 320, pic[1] + 28));
	}

	/** J03: a tap on a link opens its page; the keys select and open a link too. */
	@Test
	public void linksOpenTheirPageByTapAndByKey() {
		App.start();
		App.follow("Page two", 1);
		assertEquals("Page two", App.screen().firstItem.text);
		App.key(KeyEvent.KEYCODE_BACK);
		App.waitForPage(0);
		App.key(KeyEvent.KEYCODE_DPAD_DOWN);
		App.waitFor("focus on the first link", () -> App.screen().focusIndex == App.item("Page two").lastIndex);
		App.key(KeyEvent.KEYCODE_DPAD_CENTER);
		App.waitForPage(1);
	}

	/** J04: Back and a long left swipe return with the scroll and focus the page had. */
	@Test
	public void backReturnsWithScrollAndFocus() {
		App.start();
		App.follow("Long page", 9);
		App.follow("Link 20", 1);
		App.key(KeyEvent.KEYCODE_BACK);
		App.waitForPage(9);
		assertEquals(App.item("Link 20").lastIndex, App.screen().focusIndex);
		assertTrue("scrolled down as before", App.screen().scrollPos > 0);
		App.drag(300, 200, -250, 0, 50);
		App.waitForPage(0);
		App.key(KeyEvent.KEYCODE_BACK);
		App.pause(300);
		assertEquals("nothing before the first page", 0, App.page());
	}
}
