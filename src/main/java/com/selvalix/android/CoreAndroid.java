/*
 * Hosts the engine on Android. onCreate binds the static handles to this activity and installs a
 * new MapDrawView; in the first activity of a process it also starts MidletApp and a GPS locator.
 * onResume and onPause then drive the engine and the locator. engineKey translates key events and
 * hands them to whatever Display is current, and a contact-pick result is written back into the
 * open input dialog. Other classes reach this activity through the public static fields, which
 * stay null until onCreate has run.
 */
package com.selvalix.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.selvalix.mobile.GpsLocator;
import com.selvalix.mobile.MidletApp;

import unnamed.Display;

/**
 * Main activity. It shows the engine's MapDrawView, creates MidletApp and the GPS locator once per
 * process, and hands keys and picked contacts to the engine. activity, context and instance are
 * this same object.
 */
public class CoreAndroid extends Activity
{
	public static Activity activity = null;
	public static Context context = null;
	public static CoreAndroid instance = null;
	public static MapDrawView view = null;
	public static ContactPicker picker = null;
	public static TouchHandler touchHandler = null;

	/**
	 * Picks the contact picker and touch handler: API level 5 brought ContactsContract and
	 * multi-touch events.
	 */
	public static void init()
	{
		if (Integer.parseInt(new SdkVersion().toString()) >= 5)
		{
			picker = new ContactPhonePicker();
			touchHandler = new MultiTouchHandler();
		}
		else
		{
			picker = new PhoneNumberPicker();
			touchHandler = new SingleTouchHandler();
		}
	}

	/**
	 * Opens the external map screen for the map that MidletApp.launchApp has set up.
	 */
	public static void launch()
	{
		// Needs onCreate to have run, since activity is null before that.
		activity.startActivity(new Intent(activity, CoreMapActivity.class));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		activity = this;
		context = this;
		instance = this;

		view = new MapDrawView(this);
		setContentView(view);

		// A recreated activity finds the engine already running and only gets a fresh view; the
		// view field is replaced every time.
		if (MidletApp.instance == null)
		{
			new MidletApp();
			GpsLocator gps = new GpsLocator();
			gps.start();
			MidletApp.setGps(gps);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MidletApp.instance.perform();
		GpsLocator.resume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		GpsLocator.pause();
	}

	/**
	 * Back becomes -998, the d-pad the keypad codes 2, 8, 4, 6 and 5; other keys pass their
	 * character, such as '*' and '#'. Unmapped keys return 0.
	 */
	private static int engineKey(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK: return -998;
			// The d-pad values are the character codes of '2', '8', '4', '6' and '5', so arrows
			// reach the engine the same way those digit keys do.
			case KeyEvent.KEYCODE_DPAD_UP: return 50;
			case KeyEvent.KEYCODE_DPAD_DOWN: return 56;
			case KeyEvent.KEYCODE_DPAD_LEFT: return 52;
			case KeyEvent.KEYCODE_DPAD_RIGHT: return 54;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER: return 53;
			// getUnicodeChar gives 0 for keys without a character, such as volume keys, which
			// makes them unmapped.
			default: return event.getUnicodeChar();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		int key = engineKey(keyCode, event);
		// Keys that map to 0, or that arrive while no Display is current, fall through to the
		// system, so Back can still close the activity then.
		if (key != 0 && Display.getCurrent() != null)
		{
			Display.getCurrent().onKeyPressed(key);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A released key ends a held scroll.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (engineKey(keyCode, event) != 0 && Display.getCurrent() != null)
		{
			Display.getCurrent().onShow();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * The number picked from the contacts goes into the open text field, and its dialog opens
	 * again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && InputDialogs.itemInfo != null)
		{
			// A cancelled pick or an empty number leaves the text as it was, yet the dialog is
			// still refreshed.
			if (resultCode == RESULT_OK && data != null)
			{
				String number = picker.getNumberFromIntent(data);
				if (number.length() > 0) InputDialogs.textInfo.text = number;
			}
			InputDialogs.itemInfo.refresh();
		}
	}
}
