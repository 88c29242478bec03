/*
 * Restores, launches and drives the program for tests. reset snapshots all settable statics at its
 * first call; on every call it then stops the engine threads, drains the main looper and writes
 * the snapshot back. start adds a launcher-built activity and waits for an interactive page. Input
 * goes through tap, where and top, which rebuild the page layout to find an item and drag the page
 * until it shows.
 */
package com.selvalix.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.selvalix.android.CoreAndroid;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: starts the program as a user does, from the launcher, in a fresh process state,
 * and gives it a user's input: taps through the view and its touch handler, keys through the
 * activity. Each start first ends the engine thread of the last one and puts every static field of
 * the program back to its value from before the first start, so tests do not see each other.
 */
public final class App {
	/**
	 * Maps each non-final static field of every program class to its value before the first start;
	 * stays null until the first reset.
	 */
	private static Map<Field, Object> initial = null;

	public static ActivityController<CoreAndroid> controller;
	public static CoreAndroid activity;

	private App() {
	}

	/** Launches CoreAndroid and waits until the engine shows its first page. */
	public static CoreAndroid start() {
		reset();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.selvalix", CoreAndroid.class.getName());
		// setup takes the activity through create, start and resume, so onCreate starts the engine
		// and onResume calls perform.
		controller = Robolectric.buildActivity(CoreAndroid.class, launcher).setup();
		activity = controller.get();
		waitForPage();
		return activity;
	}

	/**
	 * Ends the running engine and restores the static state of a new process. A test that changes
	 * the program's statics without start() calls this first.
	 */
	public static void reset() {
		try {
			if (initial == null) {
				// GameCanvas reads the page dictionary while it initialises, through the activity.
				CoreAndroid.activity = Robolectric.buildActivity(Activity.class).get();
				initial = new HashMap<Field, Object>();
				for (Class<?> c : programClasses()) {
					for (Field f : c.getDeclaredFields()) {
						int m = f.getModifiers();
						// Final statics are skipped because reflection cannot set them back.
						if (!Modifier.isStatic(m) || Modifier.isFinal(m)) continue;
						f.setAccessible(true);
						initial.put(f, f.get(null));
					}
				}
				// Recorded as null despite the stub set above, so each restore leaves activity
				// unset, as in a new process.
				initial.put(CoreAndroid.class.getField("activity"), null);
			}
			// Setting dataInvalid is what ends the last engine thread; each thread still in
			// GameCanvas.run is joined for at most five seconds.
			GameCanvas.dataInvalid = true;
			for (Thread t : engineThreads()) t.join(5000);
			// What the last start's threads queued, such as the map screen's distance label, runs
			// while the statics it reads still stand.
			idle();
			// Arrays and the listed collections are restored as copies, so a test that changes
			// them in place leaves the snapshot intact for the next reset.
			for (Map.Entry<Field, Object> e : initial.entrySet()) e.getKey().set(null, copy(e.getValue()));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static List<Thread> engineThreads() {
		List<Thread> found = new ArrayList<Thread>();
		// A thread counts when any frame of its stack is GameCanvas.run, so a thread busy in a
		// method that run called is found too.
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement s : e.getValue()) {
				if (s.getClassName().equals(GameCanvas.class.getName()) && s.getMethodName().equals("run")) {
					found.add(e.getKey());
				}
			}
		}
		return found;
	}

	private static List<Class<?>> programClasses() throws Exception {
		List<Class<?>> classes = new ArrayList<Class<?>>();
		// From GameCanvas.class, four parent steps reach the folder that holds com, the root of
		// the package tree. new File fails on a non-file URI, so the classes must lie in a folder,
		// not a jar.
		File root = new File(GameCanvas.class.getResource("GameCanvas.class").toURI()).getParentFile()
				.getParentFile().getParentFile().getParentFile();
		collect(root, root, classes);
		return classes;
	}

	private static void collect(File root, File dir, List<Class<?>> classes) throws Exception {
		for (File f : dir.listFiles()) {
			if (f.isDirectory()) {
				collect(root, f, classes);
			} else if (f.getName().endsWith(".class")) {
				String name = root.toURI().relativize(f.toURI()).getPath();
				// Drops the six characters of .class and turns the path into a class name, so
				// com/selvalix/mobile/App.class becomes com.selvalix.mobile.App. forName also runs
				// static initialisers, so the snapshot holds initialised values.
				name = name.substring(0, name.length() - 6).replace('/', '.');
				classes.add(Class.forName(name, true, GameCanvas.class.getClassLoader()));
			}
		}
	}

	/**
	 * Copies arrays deeply, element by element, and Vector, Hashtable and HashMap shallowly, as
	 * new containers of the same elements; any other value is shared as it is.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private static Object copy(Object v) {
		if (v == null) return null;
		if (v.getClass().isArray()) {
			int n = Array.getLength(v);
			Object a = Array.newInstance(v.getClass().getComponentType(), n);
			for (int i = 0; i < n; i++) Array.set(a, i, copy(Array.get(v, i)));
			return a;
		}
		if (v instanceof Vector) return new Vector((Vector) v);
		if (v instanceof Hashtable) return new Hashtable((Hashtable) v);
		if (v instanceof HashMap) return new HashMap((HashMap) v);
		return v;
	}

	/** Sleeps in real time, which the engine thread runs on. */
	public static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs what is queued on the main thread. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		// The condition is checked before each round. Every round runs queued main-thread work and
		// sleeps 20 ms, and after ten seconds of real time the assertion fails with the given
		// description.
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			idle();
			pause(20);
		}
	}

	/** Waits until a page is shown, its slide-in is over and it takes input. */
	public static void waitForPage() {
		waitFor("a page", () -> MidletApp.loader != null && MidletApp.loader.page != null
				&& MidletApp.loader.screenState == 1 && MidletApp.loader.stateCounter >= 5
				&& MidletApp.loader.interactive);
		pause(60);
	}

	public static int page() {
		return MidletApp.loader.pageIndex;
	}

	/** Waits for page id to be shown. */
	public static void waitForPage(int id) {
		waitFor("page " + id, () -> MidletApp.loader.screenState == 1 && MidletApp.loader.pageIndex == id
				&& MidletApp.loader.stateCounter >= 5 && MidletApp.loader.interactive);
		pause(60);
	}

	public static Screen screen() {
		return MidletApp.loader.page;
	}

	/** True when an item of the current page has a text starting with the given text. */
	public static boolean has(String text) {
		for (Object o : screen().items) {
			MenuItem it = (MenuItem) o;
			if (it.text != null && it.text.startsWith(text)) return true;
		}
		return false;
	}

	/** The item of the current page whose text starts with the given text. */
	public static MenuItem item(String text) {
		for (Object o : screen().items) {
			MenuItem it = (MenuItem) o;
			if (it.text != null && it.text.startsWith(text)) return it;
		}
		throw new AssertionError("no item " + text + " on page " + page());
	}

	public static void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		CoreAndroid.view.dispatchTouchEvent(e);
		e.recycle();
	}

	public static void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/** Brings the item into view by keys if needed, then taps its middle. */
	public static void tap(MenuItem it) {
		int[] p = where(it);
		tap(p[0], p[1]);
	}

	/** Screen top of an item, walked the way Screen.paint places the items. */
	public static int top(MenuItem target) {
		Screen s = screen();
		int drawY = s.viewY;
		int centered = 0;
		// Centred items share a row: they add no height themselves but raise the row's height to
		// their tallest top. The next non-centred item advances by that height if it exceeds its
		// own bottom, so after a centred top of 40 and a bottom of 30 the walk moves down 40.
		for (Object o : s.items) {
			MenuItem it = (MenuItem) o;
			if (it == target) return drawY - s.scrollPos + it.posY;
			if (it.centered) {
				centered = Math.max(centered, it.getTop());
			} else {
				drawY += Math.max(it.getBottom(), centered);
				centered = 0;
			}
		}
		throw new AssertionError("item not on the page");
	}

	/** Screen position of an item's middle, after dragging the page until the item shows. */
	public static int[] where(MenuItem it) {
		Screen s = screen();
		// Makes at most 30 drags, each moving the page at most half the view toward the item. With
		// viewY 0, viewHeight 400 and an item from 700 to 750, dy is -min(350, 200) = -200.
		for (int i = 0; i < 30; i++) {
			int top = top(it);
			int bottom = top + it.height;
			if (top >= s.viewY && bottom <= s.viewY + s.viewHeight) break;
			int dy = top < s.viewY ? Math.min(s.viewY - top, s.viewHeight / 2)
					: -Math.min(bottom - s.viewY - s.viewHeight, s.viewHeight / 2);
			drag(2, s.viewY + s.viewHeight / 2, 0, dy, 450);
		}
		return new int[] {it.posX + it.anchorOffset + it.width / 2, top(it) + it.height / 2};
	}

	/** Presses, moves by dx, dy in two steps and lifts after holdMillis. */
	public static void drag(int x, int y, int dx, int dy, long holdMillis) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2);
		touch(MotionEvent.ACTION_MOVE, x + dx, y + dy);
		// The lift comes after holdMillis, and the 150 ms after it give the engine time to handle
		// the gesture.
		pause(holdMillis);
		touch(MotionEvent.ACTION_UP, x + dx, y + dy);
		pause(150);
	}

	/** Taps the item and waits for the page it opens. */
	public static void follow(String text, int expectedPage) {
		tap(item(text));
		waitForPage(expectedPage);
	}

	public static void key(int keyCode) {
		// Calls the activity's handlers directly, so the keys pass through CoreAndroid's mapping
		// without the window's dispatch.
		activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}
}
