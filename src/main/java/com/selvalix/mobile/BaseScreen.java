/*
 * Holds plugin context: a selection index plus the params, screen and helper given to setup, which
 * also makes that screen current. reset puts the selection back at -1 and returns it.
 */
package com.selvalix.mobile;

import java.util.Enumeration;
import java.util.Hashtable;

public abstract class BaseScreen {

	private int selected = -1;
	private Enumeration items = null;
	private Hashtable params = null;
	private MenuItem screen = null;
	private Screen helper = null;
	private MenuItem currentScreen = null;

	public final int reset() {
		selected = -1;
		return selected;
	}
	
	
	public final void setup(Hashtable params, MenuItem screen, Screen helper) {
		this.params = params;
		this.screen = screen;
		this.currentScreen = screen;
		this.helper = helper;
	}

}
