/*
 * Checks the bottom bar and the external map. On the home page, bar buttons open pages, and tabs
 * switch pages while keeping the scroll position. CoreMapActivity, built by hand from the intent
 * the program started, shows points and route through a MapView, selects a point, navigates and
 * returns. The contact list, button enabling on the engine map and the bar's layout on a resized
 * view are covered as well.
 */
package com.selvalix.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.selvalix.android.CoreMapActivity;
import com.selvalix.android.MapHintBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BarTest {

	/** J10: the home page's bar: a button opens its page; the tabs switch pages and come back as they were. */
	@Test
	public void barButtonsAndTabs() {
		App.start();
		assertTrue(MidletApp.running);
		MapTest.barButton("Two");
		App.waitForPage(1);
		App.key(KeyEvent.KEYCODE_BACK);
		App.waitForPage(0);

		// Drags the home page up 200 px so its scroll position is not zero and can be compared
		// after the tab round trip.
		App.drag(5, 300, 0, -200, 450);
		int scroll = App.screen().scrollPos;
		App.tap(5, MapHintBar.barTop + MapHintBar.barHeight / 2);
		// The tabs count as shown once the bar has slid a full view width.
		App.waitFor("tabs shown", () -> MapHintBar.scrollOffset == MapHintBar.viewWidth);
		tab(1);
		App.waitForPage(9);
		App.waitFor("tabs shown", () -> MapHintBar.scrollOffset == MapHintBar.viewWidth);
		tab(0);
		App.waitForPage(0);
		assertEquals("scroll kept", scroll, App.screen().scrollPos);
	}

	/**
	 * Taps the bar at half its height, at the tab's x position.
	 */
	static void tab(int i) {
		App.tap(MapHintBar.tabX[i], MapHintBar.barTop + MapHintBar.barHeight / 2);
	}

	static ActivityController<CoreMapActivity> openExternalMap() {
		App.start();
		App.follow("External map", 3);
		Intent started = Dialogs.startedActivity();
		assertEquals(CoreMapActivity.class.getName(), started.getComponent().getClassName());
		// Robolectric only records started activities, so the map activity is built from the
		// recorded intent and taken through setup.
		return Robolectric.buildActivity(CoreMapActivity.class, started).setup();
	}

	/** J13: the external map shows the points and the route; a tap selects, GOTO opens the page. */
	@Test
	public void externalMapSelectsAndGoes() {
		ActivityController<CoreMapActivity> c = openExternalMap();
		CoreMapActivity map = c.get();
		assertTrue(MidletApp.paused);
		assertEquals(4, map.buttonKeys.length);
		// The title's grandparent is the layout whose first child is the MapView.
		View view = (View) CoreMapActivity.titleView.getParent().getParent();
		com.google.android.maps.MapView mv = (com.google.android.maps.MapView) ((android.view.ViewGroup) view).getChildAt(0);
		// Coordinates are in microdegrees, so latitude 50.008 reads 50008000; the map opens on the
		// museum's position.
		assertEquals(50008000, mv.getMapCenter().getLatitudeE6());
		assertEquals(17, mv.getZoomLevel());
		assertEquals("two route segments, the points, my location", 4, mv.getOverlays().size());
		int x = mv.getWidth() / 2, y = mv.getHeight() / 2 - 10;
		long now = android.os.SystemClock.uptimeMillis();
		mv.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		mv.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		App.idle();
		assertNotNull(CoreMapActivity.selectedMarker);
		assertEquals("Town Museum", CoreMapActivity.titleView.getText().toString());
		assertTrue("GOTO enabled", map.buttons[0].isEnabled());
		assertFalse("MYPOS off without a fix", map.buttons[2].isEnabled());
		// buttons[1] asks whether to go on foot or by car; No means by car, which leaves out the
		// mode parameter.
		map.buttons[1].performClick();
		Dialogs.click(Dialogs.latest(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("by car to the museum", "google.navigation:&q=50.008,10.006",
				Dialogs.startedActivity().getData().toString());
		map.buttons[0].performClick();
		App.waitForPage(10);
		assertTrue(map.isFinishing());
		// GOTO finishes the map, opens page 10 and stores the point's longitude, 10.006 as
		// 10006000.
		assertEquals(10006000, GameCanvas.savedX[0]);
	}

	/** J13: Back on the external map returns to the engine page and keeps centre and zoom. */
	@Test
	public void externalMapBackKeepsCentreAndZoom() {
		ActivityController<CoreMapActivity> c = openExternalMap();
		CoreMapActivity map = c.get();
		map.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		map.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(map.isFinishing());
		App.waitForPage(0);
		// Back saves the zoom, so the map reopened below starts at the same zoom and centre
		// longitude.
		assertEquals(17, GameCanvas.zoomLevel[0]);
		App.follow("External map", 3);
		CoreMapActivity again = Robolectric.buildActivity(CoreMapActivity.class, Dialogs.startedActivity()).setup().get();
		View view = (View) CoreMapActivity.titleView.getParent().getParent();
		com.google.android.maps.MapView mv = (com.google.android.maps.MapView) ((android.view.ViewGroup) view).getChildAt(0);
		assertEquals(10006000, mv.getMapCenter().getLongitudeE6());
		assertEquals(17, mv.getZoomLevel());
	}

	/** J19: the bar's contact button lists the links with icons; a row runs its entry. */
	@Test
	@Config(qualifiers = "xhdpi")
	public void contactListRunsItsEntries() {
		App.start();
		MapTest.barButton("Contacts");
		AlertDialog list = Dialogs.latest();
		assertEquals("Contacts", Dialogs.title(list));
		ListAdapter rows = list.getListView().getAdapter();
		assertEquals(3, rows.getCount());
		View row = rows.getView(1, null, list.getListView());
		// The second child of the row's first child holds the title and subtitle views.
		ViewGroup texts = (ViewGroup) ((ViewGroup) ((ViewGroup) row).getChildAt(0)).getChildAt(1);
		float title = ((TextView) texts.getChildAt(0)).getTextSize();
		// Sizes are compared after truncation to int, so a 30 px title expects a 20 px subtitle.
		assertEquals("subtitle two thirds of the title", (int) title * 2 / 3, (int) ((TextView) texts.getChildAt(1)).getTextSize());
		Dialogs.clickRow(list, 1);
		AlertDialog call = Dialogs.latest();
		assertEquals("Call +420123456789?", Dialogs.title(call));
		Dialogs.click(call, DialogInterface.BUTTON_POSITIVE);
		Intent dial = Dialogs.startedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:+420123456789", dial.getData().toString());
	}

	/** Rules: the map bar's buttons are enabled only when they can act. */
	@Test
	public void mapButtonsEnableWhenTheyCanAct() {
		MenuItem map = MapTest.openMap();
		App.pause(200);
		// All four buttons are off on a fresh map, with no fix and no selection.
		assertArrayEquals(new boolean[] {false, false, false, false}, MapHintBar.enabled);
		MapTest.gpsAt(50.010, 10.004);
		App.waitFor("MYPOS with a fix in the map", () -> MapHintBar.enabled[2]);
		// Latitude 50.0165 lies outside the map's area, while 50.010 lies inside, so MYPOS turns
		// off again.
		MapTest.gpsAt(50.0165, 10.004);
		App.waitFor("MYPOS off outside the map", () -> !MapHintBar.enabled[2]);
		GameCanvas.selectNearestPoi(-9977, 2, map, App.screen());
		App.waitFor("NAVI and SELPOI with a selection", () -> MapHintBar.enabled[1] && MapHintBar.enabled[3]);
		assertFalse("no GOTO: the park links no page", MapHintBar.enabled[0]);
	}

	/** Rules: the external map lists the points of the current language and category only. */
	@Test
	public void externalMapFiltersLanguageAndCategory() {
		openExternalMap();
		assertEquals(3, poiCount());
		App.start();
		// Back on page 0, the _S command goes to page 3 with settings under which the external
		// map, opened again, lists two points instead of three.
		GameCanvas.runCommand("_S=3|0|-|0|0|0|-|1|-|N|N|-");
		App.waitForPage(3);
		App.key(KeyEvent.KEYCODE_BACK);
		App.waitForPage(0);
		App.follow("External map", 3);
		Robolectric.buildActivity(CoreMapActivity.class, Dialogs.startedActivity()).setup();
		assertEquals("category 1 only", 2, poiCount());
	}

	/**
	 * Returns the size of the first PoiOverlay on the map, or -1 when there is none.
	 */
	static int poiCount() {
		View view = (View) CoreMapActivity.titleView.getParent().getParent();
		com.google.android.maps.MapView mv = (com.google.android.maps.MapView) ((android.view.ViewGroup) view).getChildAt(0);
		for (Object o : mv.getOverlays()) if (o instanceof com.selvalix.android.PoiOverlay) return ((com.selvalix.android.PoiOverlay) o).size();
		return -1;
	}

	/** Rules: the bar's size follows the shorter screen side; buttons centre on the width. */
	@Test
	public void barLayoutFollowsTheScreen() {
		App.start();
		assertEquals(32, MapHintBar.itemHeight);
		assertEquals(MapHintBar.viewWidth / 2, MapHintBar.itemX[1]);
		assertEquals(MapHintBar.itemX[1] - MapHintBar.itemX[0], MapHintBar.itemX[2] - MapHintBar.itemX[1]);
		// Lays the view out at 800 by 480 directly; the bar takes its new size later, so the test
		// waits for it rather than reading it at once.
		com.selvalix.android.CoreAndroid.view.layout(0, 0, 800, 480);
		App.waitFor("large bar", () -> MapHintBar.itemHeight == 48);
		assertEquals(480 - MapHintBar.barHeight, MapHintBar.barTop);
		// Buttons centre on the new width, so the middle one sits at 800 / 2 = 400.
		assertEquals(400, MapHintBar.itemX[1]);
		App.waitFor("panel down to the bottom", () -> {
			android.graphics.Bitmap frame = com.selvalix.DeviceSurface.frame(com.selvalix.android.CoreAndroid.view);
			// Alpha is masked off. Pixel (100, 478) lies two rows above the bottom and must show
			// the bar's panel colour, which it does only once frames are drawn at the new 480 px
			// height.
			return frame.getHeight() == 480 && (frame.getPixel(100, 478) & 0xFFFFFF) == 0x2B2B2B;
		});
	}
}
