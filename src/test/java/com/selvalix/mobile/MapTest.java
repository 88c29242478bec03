/*
 * Robolectric tests of the raster map on page 3: how tiles, markers and the track are drawn,
 * selection by tap, the bar buttons, GPS locations, panning, pinch zoom, menu commands, and the
 * rules for coordinates, zoom and distance. openMap opens the page and waits until the first tile
 * is ready. onScreen turns map content pixels into view coordinates using the item's zoom and
 * scroll, and shows samples the rendered frame around such a point. The state lives in static
 * fields of GameCanvas, Screen and MidletApp, which the tests read, and sometimes set directly,
 * before they drive input.
 */
package com.selvalix.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.selvalix.DeviceSurface;
import com.selvalix.android.CoreAndroid;
import com.selvalix.android.MapHintBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {

	/**
	 * Waits until the sprite holds at least one cell and the first MapTile reports ready; the 200
	 * ms pause then gives drawing time before any pixels are sampled.
	 */
	static MenuItem openMap() {
		App.start();
		App.follow("Raster map", 3);
		App.waitFor("tiles", () -> Screen.mapItem.sprite.cells.size() > 0
				&& ((MapTile) Screen.mapItem.sprite.cells.get(0)).ready);
		App.pause(200);
		return Screen.mapItem;
	}

	/** Screen point of a point of the map content (design pixels at the current zoom). */
	static int[] onScreen(MenuItem map, int x, int y) {
		// Zoom is a percentage kept per map index. At zoom 100 with no scroll, content (300, 384)
		// lands 300 px right of posX and 384 px below the item's top; at zoom 150 it lands at 450
		// and 576.
		int zoom = GameCanvas.zoomLevel[map.mapIndex];
		return new int[] {x * zoom / 100 - map.scrollX + map.posX, y * zoom / 100 - map.scrollY + App.top(map)};
	}

	/**
	 * Scans the square of side 2*radius+1 around at, skipping pixels that fall off the bitmap; a
	 * radius of 0 checks a single pixel.
	 */
	static boolean shows(int rgb, int[] at, int radius) {
		Bitmap frame = DeviceSurface.frame(CoreAndroid.view);
		for (int y = at[1] - radius; y <= at[1] + radius; y++)
			for (int x = at[0] - radius; x <= at[0] + radius; x++)
				if (x >= 0 && y >= 0 && x < frame.getWidth() && y < frame.getHeight()
						&& near(frame.getPixel(x, y), rgb)) return true;
		return false;
	}

	/** Colours compare loosely, since tiles are kept as RGB 565. */
	static boolean near(int pixel, int rgb) {
		// Compares the blue, green and red bytes in turn (shifts 0, 8, 16) and allows a difference
		// of 8 in each, ignoring alpha. For example, 0xC4DCB0 matches 0xC0D8B0 but not 0xC4DCA0.
		for (int shift = 0; shift < 24; shift += 8)
			if (Math.abs(((pixel >> shift) & 255) - ((rgb >> shift) & 255)) > 8) return false;
		return true;
	}

	/** A GPS fix, two seconds after the last one, as the provider sends at most one a second. */
	static void gpsAt(double lat, double lon) {
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		l.setAccuracy(5);
		shadowOf(lm).simulateLocation(l);
		App.idle();
	}

	/** Taps a bar button by its label. */
	static void barButton(String label) {
		// A button's index in MapHintBar.labels also picks its enabled flag and its x position;
		// the tap lands at half the bar's height.
		int i = java.util.Arrays.asList(MapHintBar.labels).indexOf(label);
		assertTrue("no bar button " + label, i >= 0);
		App.waitFor("button " + label + " enabled", () -> MapHintBar.enabled[i]);
		App.tap(MapHintBar.itemX[i], MapHintBar.barTop + MapHintBar.barHeight / 2);
	}

	/** J07: the map page shows its tiles, the point markers and the track where the data puts them. */
	@Test
	public void mapShowsTilesMarkersAndTrack() {
		MenuItem map = openMap();
		assertEquals(3, GameCanvas.poiCount);
		// Expected points in content pixels: a tile at (210, 210), the museum marker at (300,
		// 396), its icon 12 px higher at (300, 384), and the track at (225, 300).
		assertTrue("tile", shows(0xC4DCB0, onScreen(map, 210, 210), 3));
		assertTrue("museum marker", shows(0x2C6FBF, onScreen(map, 300, 396), 2));
		assertTrue("museum icon", shows(0x7B3FA0, onScreen(map, 300, 384), 2));
		assertTrue("track", shows(0xCC2222, onScreen(map, 225, 300), 2));
		assertTrue("markers count as loaded", map.sprite.isLoaded());
	}

	/** J12: a tap near a point selects it: its name and distance show; MYPOS and SELPOI centre. */
	@Test
	public void tapSelectsAPointAndTheBarCentres() throws Exception {
		MenuItem map = openMap();
		// Degrees are given as latitude, longitude; elsewhere the code uses millionths in x, y
		// order, so this location is (10004000, 50010000).
		gpsAt(50.010, 10.004);
		int[] museum = onScreen(map, 300, 384);
		// The tap lands on the museum's icon; nearestPointChoice tests how far from the icon a tap
		// still reaches.
		App.tap(museum[0], museum[1]);
		App.waitFor("title", () -> !GameCanvas.mapTitleItem.skipLayout);
		assertTrue(GameCanvas.mapTitleItem.text, GameCanvas.mapTitleItem.text.contains("Town Museum"));
		// selectedPoi[0] holds the chosen point's index: 1 is the museum, and 2 is the park, as
		// nearestPointChoice shows.
		assertEquals(1, GameCanvas.selectedPoi[0]);
		App.pause(300);
		assertTrue("selection marker", shows(0xC0392B, onScreen(map, 300, 390), 3));
		// distanceText is private to MenuItem, so it is read by reflection; the wait below ends
		// only once the text ends in "m".
		java.lang.reflect.Field d = MenuItem.class.getDeclaredField("distanceText");
		d.setAccessible(true);
		App.waitFor("distance", () -> {
			try {
				return ((String) d.get(GameCanvas.mapTitleItem)).endsWith("m");
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		});
		// The museum lies at 50.008, 10.006, as the navigation URI below shows, 0.002 degrees off
		// the location on each axis, which comes out as "260m".
		assertEquals("260m", d.get(GameCanvas.mapTitleItem));

		barButton("Navigate");
		android.app.AlertDialog ask = Dialogs.latest();
		// Navigate asks first in a dialog, and only its positive button starts the intent with the
		// walking navigation URI.
		Dialogs.click(ask, android.content.DialogInterface.BUTTON_POSITIVE);
		assertEquals("google.navigation:mode=w&q=50.008,10.006", Dialogs.startedActivity().getData().toString());

		barButton("Me");
		int[] me = GameCanvas.toScreenCoords(10004000, 50010000);
		// Centring means the scroll puts the point in the middle of the item: scrollX = x -
		// width/2 and scrollY = y - height/2.
		App.waitFor("centred on me", () -> map.scrollX == me[0] - map.width / 2 && map.scrollY == me[1] - map.height / 2);
		barButton("Selection");
		App.waitFor("centred on the museum", () -> map.scrollX == 300 - map.width / 2 && map.scrollY == 400 - map.height / 2);
		App.pause(300);
		// Panned off the top row, the tiles stay below the title strip and the track meets its points.
		assertTrue("title strip", shows(0x222222, new int[] {map.width - 10, GameCanvas.mapTitleItem.height - 3}, 0));
		assertTrue("track under the title", shows(0xCC2222, onScreen(map, 225, 300), 2));
	}

	/** J12: on a page without a title item, a tap still selects the point. */
	@Test
	public void tapSelectsWithoutATitleItem() {
		MenuItem map = openMap();
		// Clearing the static title item leaves the page with no title item, and the tap must
		// select the point all the same.
		GameCanvas.mapTitleItem = null;
		int[] museum = onScreen(map, 300, 384);
		App.tap(museum[0], museum[1]);
		App.waitFor("museum selected", () -> GameCanvas.selectedPoi[0] == 1);
	}

	/** J12: with gps.rev the fix comes with its axes swapped; MYPOS centres on it all the same. */
	@Test
	public void swappedFixCentresMyPosition() {
		MenuItem map = openMap();
		// Setting both flags means the gps.rev check has run and found the file, so this location
		// is read with its axes swapped and lands where 50.010, 10.004 lands unswapped.
		GameCanvas.gpsFileChecked = true;
		GameCanvas.gpsFileExists = true;
		gpsAt(10.004, 50.010);
		int[] me = GameCanvas.toScreenCoords(10004000, 50010000);
		// The sprite stores x relative to originX, so it holds the marker's screen x minus
		// originX.
		App.waitFor("marker placed", () -> map.sprite.xs[GameCanvas.gpsIndex] == me[0] - GameCanvas.originX);
		barButton("Me");
		App.waitFor("centred on me", () -> map.scrollX == me[0] - map.width / 2 && map.scrollY == me[1] - map.height / 2);
	}

	/** J08: a drag pans the map; the arrow keys move the cursor and the map follows. */
	@Test
	public void dragAndKeysPanTheMap() {
		MenuItem map = openMap();
		int x = map.scrollX, y = map.scrollY;
		// Dragging by (-40, -60) moves the content up and left, so the scroll grows by 40 and 60;
		// the last argument, 300, keeps the drag slow, whereas PagesTest shows a drag given 0
		// going on as a fling.
		App.drag(200, 200, -40, -60, 300);
		assertEquals(x + 40, map.scrollX);
		assertEquals(y + 60, map.scrollY);
		int cursor = map.cursorX;
		App.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		App.waitFor("cursor moved", () -> map.cursorX > cursor);
		// Once the cursor moves, the map keeps it centred: scrollX equals cursorX minus half the
		// width.
		assertEquals(map.cursorX - map.width / 2, map.scrollX);
	}

	/**
	 * Builds a two-pointer event with ids 0 and 1 at the given x values, both at y = 200, with
	 * down time and event time set to now, precision 1, and zero meta state, buttons, device, edge
	 * flags, source and flags.
	 */
	static MotionEvent fingers(int action, float x0, float x1) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = i == 0 ? x0 : x1;
			coords[i].y = 200;
		}
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** J09: spreading two fingers zooms the map in, up to the data's limit. */
	@Test
	public void pinchZoomsWithinTheLimits() {
		MenuItem map = openMap();
		App.touch(MotionEvent.ACTION_DOWN, 140, 200);
		// Pointer index 1 is shifted into the pointer-index bits, so the second finger goes down
		// while the first is still down from App.touch.
		CoreAndroid.view.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 140, 180));
		// The fingers go from 40 apart (140, 180) to 60 apart (120, 180), a ratio of 1.5, so the
		// zoom goes from 100 to 150.
		CoreAndroid.view.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 120, 180));
		App.waitFor("zoomed", () -> GameCanvas.zoomLevel[0] == 150);
		// At zoom 150 the 600 content columns become 900; at 200 the 800 content rows become 1600,
		// as checked after the release.
		assertEquals(900, map.viewWidth);
		// Spreading to 280 apart, seven times the starting distance, would pass 200, so the zoom
		// stops at the data's limit.
		CoreAndroid.view.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 20, 300));
		App.waitFor("zoomed to the limit", () -> GameCanvas.zoomLevel[0] == 200);
		App.touch(MotionEvent.ACTION_UP, 20, 200);
		assertEquals(1600, map.viewHeight);

		// The second finger lifts first: the pinch ends, and the finger left on the map zooms nothing.
		App.touch(MotionEvent.ACTION_DOWN, 140, 200);
		CoreAndroid.view.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 140, 300));
		// Going from 160 apart (140, 300) to 80 apart (140, 220) halves the distance, so zoom 200
		// becomes 100.
		CoreAndroid.view.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 140, 220));
		App.waitFor("zoomed out", () -> GameCanvas.zoomLevel[0] == 100);
		// Pointer index 1 lifts first and leaves pointer 0 down, so the move and release that
		// follow take the one-finger path.
		CoreAndroid.view.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 140, 220));
		assertEquals("pinch over", 0, com.selvalix.android.MultiTouchHandler.touchState);
		assertTrue("full redraws over", !MapLayer.forceRedraw);
		App.touch(MotionEvent.ACTION_MOVE, 60, 200);
		App.touch(MotionEvent.ACTION_UP, 60, 200);
		App.pause(100);
		// The move from 140 to 60 pans rather than zooms, so the zoom stays at 100.
		assertEquals(100, GameCanvas.zoomLevel[0]);
	}

	/** J11: GOTO opens the selected point's page; back, the map selects it again. */
	@Test
	public void gotoOpensThePointsPage() {
		MenuItem map = openMap();
		int[] museum = onScreen(map, 300, 384);
		App.tap(museum[0], museum[1]);
		App.waitFor("selected", () -> GameCanvas.selectedPoi[0] == 1);
		barButton("Open");
		// Page 10 is the museum's page, the same returnPageId that nearestPointChoice checks.
		App.waitForPage(10);
		App.key(KeyEvent.KEYCODE_BACK);
		App.waitForPage(3);
		App.waitFor("selected again", () -> GameCanvas.selectedPoi[0] == 1 && !GameCanvas.mapTitleItem.skipLayout);
	}

	/** J28: menu commands: a kind filter, a map set-up, a page without history, navigation. */
	@Test
	public void menuCommandsSetUpTheMap() {
		App.start();
		App.tap(App.item("Open menu"));
		App.waitFor("menu", () -> MidletApp.loader.menuOpen);
		GameCanvas g = MidletApp.loader;
		// Menu rows are menuRowHeight tall from menuTop; a tap half a row into row index 3, the
		// fourth entry, filters the map down to the one point of kind PARK.
		App.tap(10, g.menuTop + g.menuRowHeight * 3 + g.menuRowHeight / 2);
		App.waitForPage(3);
		assertEquals(1, GameCanvas.poiCount);
		assertEquals("PARK", GameCanvas.poiKinds[0]);
		assertTrue("no GOTO back from a filtered map", GameCanvas.returnFromMap);

		App.start();
		App.tap(App.item("Open menu"));
		App.waitFor("menu", () -> MidletApp.loader.menuOpen);
		g = MidletApp.loader;
		// Row index 4, the fifth entry, opens the map with category 1 and a selection already
		// placed.
		App.tap(10, g.menuTop + g.menuRowHeight * 4 + g.menuRowHeight / 2);
		App.waitForPage(3);
		assertEquals("points of category 1", 2, GameCanvas.poiCount);
		assertTrue("GOTO suppressed", GameCanvas.gotoSuppressed);
		MenuItem map = Screen.mapItem;
		// Sprite positions are stored relative to originX and originY, so content (150, 200) is
		// kept minus the origin.
		assertEquals(-2000 - 2, map.sprite.spriteIds[GameCanvas.selectionIndex]);
		assertEquals(150 - GameCanvas.originX, map.sprite.xs[GameCanvas.selectionIndex]);
		assertEquals(200 - GameCanvas.originY, map.sprite.ys[GameCanvas.selectionIndex]);

		// A selection given in pixels is kept for the next visit of the map.
		App.start();
		GameCanvas.runCommand("_S=3|0|n|150|200|-1|-|-|-|N|N|-");
		App.waitForPage(3);
		App.key(KeyEvent.KEYCODE_BACK);
		// Back from the map reaches page 0, and following the link again must find the selection
		// still enabled and in place.
		App.waitForPage(0);
		App.follow("Raster map", 3);
		assertTrue("selection kept", GameCanvas.selectionEnabled);
		assertEquals(150 - GameCanvas.originX, Screen.mapItem.sprite.xs[GameCanvas.selectionIndex]);
		assertEquals(200 - GameCanvas.originY, Screen.mapItem.sprite.ys[GameCanvas.selectionIndex]);
	}


	/** J32: a location moves the my-position marker; stopping GPS hides it. */
	@Test
	public void gpsFixMovesTheMarker() {
		MenuItem map = openMap();
		gpsAt(50.010, 10.004);
		int[] me = GameCanvas.toScreenCoords(10004000, 50010000);
		App.waitFor("marker placed", () -> map.sprite.xs[GameCanvas.gpsIndex] == me[0] - GameCanvas.originX);
		App.pause(200);
		// The marker's colour is sampled 8 px above its anchor point.
		assertTrue("gps marker", shows(0x1ABC9C, onScreen(map, me[0], me[1] - 8), 3));
		// Pausing the controller moves the marker's x to -9998 and resets the stored longitude to
		// -1, the no-location value that distanceLimits uses.
		App.controller.pause();
		assertEquals(-9998, map.sprite.xs[GameCanvas.gpsIndex]);
		assertEquals(-1, MidletApp.gpsLongitude);
	}

	/** Rules: geographic points map onto the pixel box; a box without width gives -1, -1. */
	@Test
	public void screenCoordinates() {
		App.reset();
		// Pixels (0, 0) to (600, 800) span longitude 10000000 to 10012000 and latitude 50016000
		// down to 50000000; 10003000 is a quarter of the way across (150), and 50012000 a quarter
		// of the way down (200).
		GameCanvas.setBounds(0, 0, 10000000, 50016000, 600, 800, 10012000, 50000000);
		assertArrayEquals(new int[] {150, 200}, GameCanvas.toScreenCoords(10003000, 50012000));
		assertArrayEquals(new int[] {600, 800}, GameCanvas.toScreenCoords(10012000, 50000000));
		GameCanvas.setBounds(0, 0, 10000000, 50016000, 600, 800, 10000000, 50000000);
		assertArrayEquals(new int[] {-1, -1}, GameCanvas.toScreenCoords(10003000, 50012000));
	}

	/** Rules: zoom stays within the data's limits and never shows less than the whole item. */
	@Test
	public void zoomLimits() {
		MenuItem map = openMap();
		// Values are clamped: 500 falls to the maximum of 200, and 10 rises to 54, the lowest zoom
		// at which the view still covers the item.
		GameCanvas.setZoomLevel(500);
		App.waitFor("zoom at most 200", () -> GameCanvas.zoomLevel[0] == 200);
		GameCanvas.setZoomLevel(10);
		App.waitFor("zoom at least what fills the item", () -> GameCanvas.zoomLevel[0] == 54);
		assertEquals(54, map.scalePercent);
		assertTrue(map.viewWidth >= map.width && map.viewHeight >= map.height);
	}

	/** Rules: the menu's zoom steps go through 100 to the data's limits, and never below filling the item. */
	@Test
	public void menuZoomSteps() {
		openMap();
		GameCanvas g = MidletApp.loader;
		String[] expected = {"ZOOMIN:200", "ZOOMOUT:100", "ZOOMOUT:54", "ZOOMIN:100"};
		for (String step : expected) {
			String[] s = step.split(":");
			// Each step shows a one-entry menu and taps its first row, so the zoom goes 100 in to
			// 200, out to 100, out to 54, and in to 100.
			g.showMenu(s[0] + ":Zoom");
			App.tap(10, g.menuTop + g.menuRowHeight / 2);
			App.waitFor(step, () -> GameCanvas.zoomLevel[0] == Integer.parseInt(s[1]));
		}
	}

	/** Rules: a tap picks the nearest point within reach of its icon, or none; -9977 names one. */
	@Test
	public void nearestPointChoice() {
		MenuItem map = openMap();
		// Points are in content pixels: 40 px right of the museum icon is out of reach, while 10
		// px right and 20 px up is within it.
		GameCanvas.selectNearestPoi(300 + 40, 384, map, App.screen());
		assertEquals("too far to the side", -1, GameCanvas.selectedPoi[0]);
		GameCanvas.selectNearestPoi(300 + 10, 384 - 20, map, App.screen());
		assertEquals(1, GameCanvas.selectedPoi[0]);
		assertEquals(10, GameCanvas.returnPageId[0]);
		// -9977 as x selects the point whose index is the second argument, here 2, the park.
		GameCanvas.selectNearestPoi(-9977, 2, map, App.screen());
		assertEquals(2, GameCanvas.selectedPoi[0]);
		assertEquals("the park links no page", -1, GameCanvas.returnPageId[0]);
	}

	/** Rules: distances need a fix, and are unknown (-1) beyond 500 km. */
	@Test
	public void distanceLimits() {
		App.reset();
		GpsLocator gps = new GpsLocator();
		// 1000 millionths of latitude, 0.001°, is about 111 m; 5 degrees is about 555 km, which is
		// past the 500 km limit.
		assertEquals(111, gps.distanceMeters(10000000, 50000000, 10000000, 50001000));
		assertEquals(-1, gps.distanceMeters(10000000, 50000000, 10000000, 55000000));
		MidletApp.setGps(gps);
		// gpsLongitude -1 marks that there is no location; once one is set, gpsLookup measures
		// from it to the given point.
		MidletApp.gpsLongitude = -1;
		assertEquals("no fix yet", -1, MidletApp.gpsLookup(10000000, 50001000));
		MidletApp.gpsLongitude = 10000000;
		MidletApp.gpsLatitude = 50000000;
		assertEquals(111, MidletApp.gpsLookup(10000000, 50001000));
	}
}
