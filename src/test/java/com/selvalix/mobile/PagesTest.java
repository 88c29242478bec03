/*
 * Robolectric tests of general page behaviour: styled text and pictures, links by tap and by key,
 * Back history, scrolling by drag, fling and overscroll, the popup menu, settings kept across
 * restarts, resizing, exit, choice items, and scroll limits. Drawing checks read the rendered
 * frame of CoreAndroid.view, either looking for an exact colour inside a rectangle or counting
 * dark 2x2 blocks to find filled letters. App.start is called again within tests to restart the
 * program and check what it saved.
 */
package com.selvalix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;

import com.selvalix.DeviceSurface;
import com.selvalix.android.CoreAndroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.Display;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PagesTest {

	/**
	 * Matches the low 24 bits exactly with alpha dropped, and unlike MapTest.near allows no
	 * tolerance; the rectangle includes x0 and y0, excludes x1 and y1, and is clipped to the
	 * frame.
	 */
	private static boolean shows(int rgb, int x0, int y0, int x1, int y1) {
		Bitmap b = com.selvalix.DeviceSurface.frame(com.selvalix.android.CoreAndroid.view);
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
		// App.where gives the item's centre, so a band one item tall is centred on it.
		assertTrue("blue text line", shows(0x1F4E8C, 0, at[1] - styled.height / 2, 320, at[1] + styled.height / 2));
		MenuItem picture = null;
		// The picture is the last item whose sprite holds exactly one image.
		for (Object o : App.screen().items) if (((MenuItem) o).sprite.count == 1) picture = (MenuItem) o;
		int[] pic = App.where(picture);
		assertTrue("sky of the picture", shows(0x7FB7E6, 0, pic[1] - 28, 320, pic[1] + 28));
		assertTrue("grass of the picture", shows(0x3C8D2F, 0, pic[1] - 28, 320, pic[1] + 28));
	}

	/** Rules: a type-3 image is drawn at half its size; an icon grid wraps its icons into rows. */
	@Test
	public void halvedImageAndIconGrid() {
		App.start();
		App.follow("Page two", 1);
		MenuItem half = NewsTest.titled("half");
		// The item's top is its centre less half its height; the image is sampled in small boxes
		// near its top-left corner, where the halved colours lie.
		int top = App.where(half)[1] - half.height / 2;
		App.waitFor("quarter of the halved image", () -> shows(0x8E44AD, half.posX + 2, top + 2, half.posX + 6, top + 5));
		assertTrue("rest of the halved image", shows(0xF39C12, half.posX + 10, top + 7, half.posX + 15, top + 11));
		MenuItem grid = NewsTest.titled("grid");
		// 3 × 16 = 48, less one 4 px gap that the last row does not need, gives 44.
		assertEquals("three rows of 16 px, less one gap", 44, grid.height);
		int gridTop = App.where(grid)[1] - grid.height / 2;
		// The third row starts 2 × 16 = 32 px down, so the box from 35 to 41 lies inside it, at
		// the left edge, where the ninth icon sits if four icons fit in a row.
		App.waitFor("ninth icon in the third row", () -> shows(0xD9822B, grid.posX + 3, gridTop + 35, grid.posX + 9, gridTop + 41));
	}

	/** J03: a tap on a link opens its page; the keys select and open a link too. */
	@Test
	public void linksOpenTheirPageByTapAndByKey() {
		App.start();
		App.follow("Page two", 1);
		assertEquals("Page two", App.screen().firstItem.text);
		App.start();
		// Down keys are sent, each followed by a short pause, until the focus reaches the link's
		// lastIndex, giving up after 30 presses.
		int next = App.item("Input fields").lastIndex;
		for (int i = 0; i < 30 && App.screen().focusIndex != next; i++) {
			App.key(KeyEvent.KEYCODE_DPAD_DOWN);
			App.pause(50);
		}
		assertEquals("down scrolls, then moves the focus", next, App.screen().focusIndex);
		App.key(KeyEvent.KEYCODE_DPAD_CENTER);
		App.waitForPage(2);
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
		// A 250 px drag to the left over 50 ms counts as a long left swipe and goes back to page
		// 0.
		App.drag(300, 200, -250, 0, 50);
		App.waitForPage(0);
		App.key(KeyEvent.KEYCODE_BACK);
		App.pause(300);
		assertEquals("nothing before the first page", 0, App.page());
	}

	/** J05: a drag scrolls, a fling goes on, an overscroll springs back; keys move the focus. */
	@Test
	public void dragFlingSpringBackAndFocusKeys() {
		App.start();
		App.follow("Long page", 9);
		Screen s = App.screen();
		// A slow drag of 120 px over 450 ms scrolls at least 100 without a fling.
		App.drag(5, 300, 0, -120, 450);
		int dragged = s.scrollPos;
		assertTrue("drag scrolls", dragged >= 100);
		// The same drag with a duration of 0 is released at speed, so the scroll keeps going until
		// flingVelocity drops to 0.
		App.drag(5, 300, 0, -120, 0);
		int released = s.scrollPos;
		App.waitFor("fling goes on", () -> s.scrollPos > released + 20);
		App.waitFor("fling stops", () -> MidletApp.loader.flingVelocity == 0);
		while (s.scrollPos > 0) App.drag(5, 100, 0, 250, 450);
		App.waitFor("back at the top", () -> s.scrollPos == 0);
		// Pulling 100 px down at the top holds the page past its start, with scrollPos negative,
		// until the release.
		App.touch(android.view.MotionEvent.ACTION_DOWN, 5, 150);
		App.touch(android.view.MotionEvent.ACTION_MOVE, 5, 250);
		App.pause(100);
		assertTrue("overscroll while held", s.scrollPos < 0);
		App.touch(android.view.MotionEvent.ACTION_UP, 5, 250);
		App.waitFor("springs back", () -> s.scrollPos == 0);

		int one = App.item("One").lastIndex;
		App.waitFor("focus on One", () -> s.focusIndex == one);
		// Right and left move the focus along a row, and down moves it to the next row, where Link
		// 5 is.
		App.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(App.item("Two").lastIndex, s.focusIndex);
		App.key(KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(one, s.focusIndex);
		App.key(KeyEvent.KEYCODE_DPAD_DOWN);
		App.waitFor("focus on the next row", () -> s.focusIndex == App.item("Link 5").lastIndex);
	}

	/** J06: the menu item opens the popup menu; a tap outside closes it, a row runs its action. */
	@Test
	public void popupMenuRunsItsEntries() {
		App.start();
		GameCanvas g = MidletApp.loader;
		App.tap(App.item("Open menu"));
		App.waitFor("menu open", () -> g.menuOpen);
		assertEquals("Page two", g.menuLabels[0]);
		App.pause(300);
		assertTrue("solid letters", solidLetters(g.menuTop + 2, g.menuTop + g.menuRowHeight - 2));
		// A tap 5 px above the menu is outside it and closes it; a later tap in the middle of row
		// 0 runs "Page two" and opens page 1.
		App.tap(10, g.menuTop - 5);
		App.waitFor("menu closed", () -> !g.menuOpen);
		App.tap(App.item("Open menu"));
		App.waitFor("menu open", () -> g.menuOpen);
		App.tap(10, g.menuTop + g.menuRowHeight / 2);
		App.waitForPage(1);
	}

	/** Whether black text between rows top and bottom has filled strokes: 2x2 dark blocks, which outlines lack. */
	static boolean solidLetters(int top, int bottom) {
		Bitmap frame = DeviceSurface.frame(CoreAndroid.view);
		int blocks = 0;
		// Stopping one row and one column early keeps each 2x2 block inside the bitmap and within
		// the rows given; x always runs from 2 to 130, whatever the label's width.
		for (int y = top; y < bottom - 1; y++)
			for (int x = 2; x < 130; x++)
				if (dark(frame.getPixel(x, y)) && dark(frame.getPixel(x + 1, y))
						&& dark(frame.getPixel(x, y + 1)) && dark(frame.getPixel(x + 1, y + 1))) blocks++;
		return blocks >= 10;
	}

	static boolean dark(int pixel) {
		// Dark means every channel is below 0x50, so lighter anti-aliased edge pixels do not
		// count.
		return Color.red(pixel) < 0x50 && Color.green(pixel) < 0x50 && Color.blue(pixel) < 0x50;
	}

	/** J26: a language or font choice changes the texts and their size, and is kept. */
	@Test
	public void languageAndFontChoicesApplyAndAreKept() {
		App.start();
		// The Welcome font height under the default font is kept, to compare against after the
		// restart.
		int normal = App.item("Welcome").font.getHeight();
		App.follow("Settings", 8);
		App.follow("Deutsch", 0);
		assertEquals("Hallo aus dem Wörterbuch.", App.item("Hallo").text);
		App.item("Deutscher Text.");
		App.follow("Settings", 8);
		int before = App.item("English").font.getHeight();
		App.follow("Large font", 8);
		assertTrue("larger text", App.item("English").font.getHeight() > before);
		// The restart reloads the settings, so the larger font, fontId 1 and language "de" must
		// all come back.
		App.start();
		assertTrue("larger text after a restart with font " + GameCanvas.fontId, App.item("Welcome").font.getHeight() > normal);
		assertEquals("de", GameCanvas.language);
		assertEquals(1, GameCanvas.fontId);
		App.item("Deutscher Text.");
	}

	/** J27: the saved start page, and the language page while no language is saved. */
	@Test
	public void nextStartOpensTheSavedPageOrTheLanguagePage() throws Exception {
		App.start();
		App.follow("Settings", 8);
		App.follow("Start on this page", 8);
		App.start();
		assertEquals(8, App.page());
		// Builds a _sys_data record from a short 0, the UTF string "NULL", and the bytes 0 and 1,
		// then saves it so that the next start reads it.
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream record = new java.io.DataOutputStream(bytes);
		record.writeShort(0);
		record.writeUTF("NULL");
		record.writeByte(0);
		record.writeByte(1);
		assertTrue(MidletApp.saveRecord("_sys_data", bytes.toByteArray()));
		App.start();
		assertEquals("language page", 8, App.page());
		assertFalse("a record without the map flag means raster maps", MidletApp.paused);
	}

	/** J33: a new view size lays the page out again. */
	@Test
	public void resizeLaysThePageOut() {
		App.start();
		// Laying the view out at 480x300 makes Display.width follow it, and full-width items keep
		// the same 12 px margin: 480 - 12 = 468.
		com.selvalix.android.CoreAndroid.view.layout(0, 0, 480, 300);
		App.waitFor("new width", () -> App.screen().width == 480);
		assertEquals(480, Display.width);
		assertEquals(480 - 12, App.item("Page two").width);
	}

	/** J34: the exit item ends the activity. */
	@Test
	public void exitEndsTheActivity() {
		App.start();
		App.tap(App.item("Exit"));
		App.waitFor("finished", () -> App.activity.isFinishing());
	}

	/** J35: toggle, radio and cycler change on a tap; the address template shows their values. */
	@Test
	public void choicesChangeAndFillTheTemplate() {
		App.start();
		App.follow("Choices", 4);
		MenuItem sound = App.item("Sound");
		// Each tap changes variant: the toggle goes 0 to 1, the radio sets the tapped one to 1 and
		// clears the others, and the cycler counts 1, 2, 3 and wraps to 0 on the fourth tap.
		App.tap(sound);
		App.waitFor("toggle on", () -> sound.variant == 1);
		App.tap(App.item("Small"));
		App.waitFor("radio moved", () -> App.item("Small").variant == 1 && App.item("Large").variant == 0);
		MenuItem level = App.item("Level");
		App.tap(level);
		App.tap(level);
		App.tap(level);
		App.waitFor("cycled three times", () -> level.variant == 3);
		App.tap(level);
		App.waitFor("wrapped", () -> level.variant == 0);
		// The address asks first in a dialog; after the positive button, the started URL carries
		// each choice's value, so level=0 after the wrap.
		App.tap(App.item("Open the address"));
		android.app.AlertDialog dialog = Dialogs.latest();
		Dialogs.click(dialog, android.content.DialogInterface.BUTTON_POSITIVE);
		android.content.Intent view = Dialogs.startedActivity();
		String url = view.getData().toString();
		assertTrue(url, url.startsWith("http://example.com/?sound=on&size=small&level=0&lang=en&all=sound=1;size=1;"));
		assertTrue(url, url.endsWith("level=0"));
		// resolveTag("month") gives the month as two digits; Calendar counts months from 0, hence
		// the +1, so January is "01".
		assertEquals(String.format("%02d", java.util.Calendar.getInstance().get(java.util.Calendar.MONTH) + 1),
				GameCanvas.resolveTag("month"));
	}

	/** Rules: held arrow keys scroll no further than the content; a page id out of range shows nothing. */
	@Test
	public void scrollLimitsAndAMissingPage() {
		App.start();
		App.follow("Long page", 9);
		Screen s = App.screen();
		// DOWN is held without a key-up, and the scroll stops exactly at contentHeight -
		// viewHeight, still there after another 300 ms.
		App.activity.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		App.waitFor("the end", () -> s.scrollPos == s.contentHeight - s.viewHeight);
		App.pause(300);
		assertEquals(s.contentHeight - s.viewHeight, s.scrollPos);
		App.activity.onKeyUp(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
		// Holding UP goes back to scroll 0 with the focus on index 0.
		App.activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		App.waitFor("the top", () -> s.scrollPos == 0 && s.focusIndex == 0);
		App.activity.onKeyUp(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));

		// Page 99 is out of range: the loader ends in screenState 1 with no page, and dataInvalid
		// stays false.
		GameCanvas.runCommand("_G=99");
		App.waitFor("no page", () -> MidletApp.loader.screenState == 1 && MidletApp.loader.page == null);
		App.pause(100);
		assertFalse("the engine runs on", GameCanvas.dataInvalid);
	}
}
