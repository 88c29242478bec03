/*
 * Runs a bottom bar with two side-by-side pages, command buttons and tab buttons, kept entirely in
 * static fields that every method reads and writes. loadConfig parses a config string into
 * parallel button arrays and a tab list, and layoutItems sizes the bar and centres each row.
 * handleTap does not run anything itself: it only sets frame counters (press, tab-select,
 * edge-hint) that the per-frame draw later counts down and acts on. draw also saves and restores
 * each tab's navigation state when switching tabs, and slides scrollOffset between the two pages.
 */
package com.selvalix.android;

import com.selvalix.mobile.GameCanvas;
import com.selvalix.mobile.MidletApp;
import com.selvalix.mobile.Screen;
import java.util.Vector;

public final class MapHintBar
{

	static public boolean active = false;

	/**
	 * Top y of the bar, set by layoutItems as height minus barHeight; it stays 0 when neither
	 * buttons nor tabs are shown, and draw skips drawing while it is 0.
	 */
	static public int barTop = 0;
	static public int barHeight = 0;
	static public int barPadding = 0;

	static public int itemHeight = 32;
	static public int itemWidth = 0;
	static public int itemSpacing = 0;
	static public int listLeft = 0;
	static public String[] labels = new String[0];
	static public String[] types = new String[0];
	static public String[] actions = new String[0];
	static public boolean[] enabled = { true, true, true, true };
	/**
	 * Frames left before a button's action fires; handleTap sets 5 and draw counts down, firing on
	 * the frame it reaches 0. Like enabled and itemX, it is reallocated by loadConfig to one slot
	 * per button.
	 */
	static public int[] pressTimers = { 0, 0, 0, 0 };
	static public int[] itemX = new int[4];

	static public int tabListLeft = 0;
	/**
	 * Horizontal shift of both pages: 0 shows the buttons, viewWidth shows the tabs, and values in
	 * between occur only while sliding.
	 */
	static public int scrollOffset = 0;
	static public int tabWidth = 0;
	static public int tabSpacing = 0;
	static public int[] tabX = new int[1];
	static public boolean tabsActive = false;

	static public int viewWidth = 0;
	static public int viewHeight = 0;

	static public boolean leftHintVisible = false;
	static public boolean rightHintVisible = false;
	/**
	 * Frames until a slide starts after a tap on an edge arrow.
	 */
	static public int hintCountdown = 0;
	/**
	 * 1 slides toward the tab page (offset up to viewWidth), 2 back toward the buttons (offset
	 * down to 0), 0 means idle.
	 */
	static public int slideState = 0;
	static public int slideStep = 0;
	/**
	 * Frames until pendingTab becomes active; while non-zero, handleTap ignores further tab taps.
	 */
	static public int selectTimer = 0;
	static public int pendingTab = 0;
	/**
	 * Per-tab saved history, page, focus and scroll, indexed by tab position, with eight slots;
	 * savedSet marks which slots hold data.
	 */
	static public Vector[] savedTabs = new Vector[8];
	static public int[] savedPage = new int[8];
	static public int[] savedFocus = new int[8];
	static public int[] savedScroll = new int[8];
	static public boolean[] savedSet = new boolean[8];
	/**
	 * Starting at -1 makes the first draw count as a size change, so the scroll offset is reset
	 * once.
	 */
	static public int lastWidth = -1;
	static public int lastHeight = -1;
	static public Vector tabTitles = new Vector();
	static public Vector tabTargets = new Vector();
	static public Vector tabTypes = new Vector();
	static public String[] tabNames = new String[0];
	static public int activeTab = 0;
	/**
	 * Group key of the tab set last built; a config whose _Z value matches it leaves the tabs and
	 * their saved state as they are.
	 */
	static public String lastTabKey = null;

	/**
	 * Shows the button page, or the tab page when tabs exist but there is no button page to show
	 * (not running, or no buttons).
	 */
	static public void resetScrollOffset()
	{
		scrollOffset = 0;
		if (tabsActive && (!MidletApp.running || labels.length == 0))
			scrollOffset = viewWidth;
	}

	/**
	 * Taps count only at or below barTop and when no slide is under way. An arrow hit wins over
	 * buttons and tabs.
	 */
	static public void handleTap(int x, int y)
	{
		if (y >= barTop && (scrollOffset == 0 || scrollOffset == viewWidth))
		{
			if (leftHintVisible)
			{
				// Arrow hit width is 7% of the view width clamped to 20..35: width 400 gives 28,
				// 200 gives 20, 800 gives 35.
				int hint = (int) (viewWidth * 0.07);
				if (hint < 20)
					hint = 20;
				if (x < (hint > 35 ? 35 : hint))
				{
					hintCountdown = 5;
					return;
				}
			}

			if (rightHintVisible)
			{
				int hint = (int) (viewWidth * 0.07);
				if (hint < 20)
					hint = 20;
				int hintWidth = hint > 35 ? 35 : hint;
				if (x > viewWidth - hintWidth)
				{
					hintCountdown = 5;
					return;
				}
			}

			if (MidletApp.running && scrollOffset == 0)
			{
				int i = 0;
				while (i < enabled.length)
				{
					if (enabled[i])
					{
						// Hit box is itemWidth wide and centred on itemX, half-open so
						// neighbouring boxes never both match: itemX 100 with itemWidth 60 gives
						// [70,130).
						int left = itemX[i] - (itemWidth >> 1) + scrollOffset;
						int right = itemX[i] + (itemWidth >> 1) + scrollOffset;

						if (x >= left && x < right)
						{
							pressTimers[i] = 5;
							break;
						}
					}
					i++;
				}
			}

			if (tabsActive && selectTimer == 0 && scrollOffset == viewWidth)
			{
				int i = 0;
				while (i < tabNames.length)
				{
					// The active tab cannot be chosen again.
					if (activeTab != i)
					{
						// scrollOffset equals viewWidth here, so the offset terms cancel and the
						// box is centred on tabX.
						int left = tabX[i] - (tabWidth >> 1) - viewWidth + scrollOffset;
						int right = tabX[i] + (tabWidth >> 1) - viewWidth + scrollOffset;

						if (x >= left && x < right)
						{
							// pendingTab is also read by drawButton to highlight the chosen tab
							// during the ten-frame wait.
							selectTimer = 10;
							pendingTab = i;
							return;
						}
					}
					i++;
				}
			}
		}
	}

	/**
	 * Runs once per frame. Order matters: enabled state is refreshed before buttons draw, press
	 * timers fire inside the button loop, and the slide step runs last, so the new offset shows on
	 * the next frame.
	 */
	static public void draw(Object graphics, int width, int height)
	{
		viewWidth = width;
		viewHeight = height;
		if (lastWidth != width || lastHeight != height)
		{
			resetScrollOffset();
			lastWidth = width;
			lastHeight = height;
		}
		if (!MidletApp.running && !tabsActive)
			return;

		// barTop stays 0 until layoutItems has sized the bar.
		if (graphics == null || barTop == 0)
			return;

		// Map, GPS and audio state can change between frames, so button availability and play/stop
		// icons are recomputed each time.
		refreshEnabled();

		int left = 0;
		// Draws width/panelWidth + 1 tiles so the last partial tile covers the right edge: width
		// 480 and panelWidth 100 give tiles at 0 through 400.
		while (left <= width / PanelRenderer.panelWidth)
		{
			PanelRenderer.drawPanelAt(graphics, PanelRenderer.panelWidth * left, barTop);
			left++;
		}

		if (MidletApp.running)
		{
			// Shift binds looser than minus, so this is (width - span) / 2: width 480, itemWidth
			// 80, 4 buttons, itemHeight 32 gives (480 - 272) >> 1 = 104.
			listLeft = width - (itemWidth * (types.length - 1) + itemHeight) >> 1;
			for (int index = 0; index < types.length; index++)
			{
				// Flag passed to drawButton: 2 for a disabled button, replaced by 1 on every frame
				// a press is counting down, including the frame it fires.
				int flag = 0;
				if (!enabled[index])
					flag = 2;

				if (pressTimers[index] > 0)
				{
					pressTimers[index]--;
					if (pressTimers[index] == 0)
					{
						if (actions[index].equalsIgnoreCase("GOTO"))
						{
							MidletApp.loader.navigate(-46);
						}
						else if (actions[index].equalsIgnoreCase("NAVI"))
						{
							int[] mapPos = { GameCanvas.poiGeoX[GameCanvas.selectedPoi[GameCanvas.mapItem.mapIndex]], GameCanvas.poiGeoY[GameCanvas.selectedPoi[GameCanvas.mapItem.mapIndex]] };
							// Coordinates are integers scaled by 1,000,000; the text gives degrees.
							MidletApp.showNavigationDialog(mapPos[0] / 1000000.0 + "," + mapPos[1] / 1000000.0);
						}
						else if (actions[index].equalsIgnoreCase("MYPOS"))
						{
							if (MidletApp.gpsLongitude != -1 && MidletApp.gpsLatitude != -1 && GameCanvas.mapItem != null)
							{
								// The two GPS values swap argument order when gpsFileExists is
								// set. The result is scaled by the zoom percentage, e.g. 200 at
								// zoom 150 becomes 300, and the map moves only if the point lies
								// strictly inside its view.
								int[] coords = GameCanvas.toScreenCoords(GameCanvas.gpsFileExists ? MidletApp.gpsLatitude : MidletApp.gpsLongitude, GameCanvas.gpsFileExists ? MidletApp.gpsLongitude : MidletApp.gpsLatitude);
								coords[0] = coords[0] * GameCanvas.zoomLevel[GameCanvas.mapItem.mapIndex] / 100;
								coords[1] = coords[1] * GameCanvas.zoomLevel[GameCanvas.mapItem.mapIndex] / 100;
								if (coords[0] > 0 && coords[1] > 0 && coords[0] < GameCanvas.mapItem.viewWidth && coords[1] < GameCanvas.mapItem.viewHeight)
								{
									// Centres the view on the point: scroll is the point minus
									// half the view size.
									GameCanvas.mapItem.scrollX = coords[0] - (GameCanvas.mapItem.width >> 1);
									GameCanvas.mapItem.scrollY = coords[1] - (GameCanvas.mapItem.height >> 1);
									GameCanvas.mapItem.cursorX = coords[0];
									GameCanvas.mapItem.cursorY = coords[1];
									GameCanvas.mapItem.moveCursor(-1, false);
								}
							}
						}
						else if (actions[index].equalsIgnoreCase("SELPOI"))
						{
							if (GameCanvas.mapItem != null)
							{
								int poi = GameCanvas.selectedPoi[GameCanvas.mapItem.mapIndex];
								int mapX = -1;
								int mapY = index;

								// A selected POI wins; otherwise the selection marker is used if
								// its x is above -9000; if neither is set, mapX stays -1 and the
								// map does not move.
								if (poi != -1)
								{
									mapX = GameCanvas.poiX[poi];
									mapY = GameCanvas.poiY[poi];
								}
								else if (GameCanvas.selectionX[GameCanvas.mapItem.mapIndex] > -9000)
								{
									int[] coords = GameCanvas.toScreenCoords(GameCanvas.selectionX[GameCanvas.mapItem.mapIndex], GameCanvas.selectionY[GameCanvas.mapItem.mapIndex]);
									mapX = coords[0];
									mapY = coords[1];
								}

								if (mapX >= 0)
								{
									mapX = mapX * GameCanvas.zoomLevel[GameCanvas.mapItem.mapIndex] / 100;
									mapY = mapY * GameCanvas.zoomLevel[GameCanvas.mapItem.mapIndex] / 100;
									GameCanvas.mapItem.scrollX = mapX - (GameCanvas.mapItem.width >> 1);
									GameCanvas.mapItem.scrollY = mapY - (GameCanvas.mapItem.height >> 1);
									GameCanvas.mapItem.cursorX = mapX;
									GameCanvas.mapItem.cursorY = mapY;
									GameCanvas.mapItem.moveCursor(-1, false);
								}
							}
						}
						else if (actions[index].toUpperCase().startsWith("_A="))
						{
							// The text after the three-character prefix is the audio id; keys were
							// lower-cased by loadConfig, so the id is lower case.
							MidletApp.playAudio(actions[index].substring(3));
						}
						else if (actions[index].toUpperCase().startsWith("_Q="))
						{
							// _Q= is the single header button that loadConfig makes for web and
							// contact entries.
							ContactList.showContactDialog();
						}
						else
						{
							GameCanvas.runCommand(actions[index]);
						}
					}

					flag = 1;
				}

				String label = labels[index];
				// An audio button in its stop state shows the elapsed time instead of its label.
				if (actions[index].toUpperCase().startsWith("_A=") && types[index].equalsIgnoreCase("stop"))
					label = MidletApp.audioElapsed(actions[index].substring(3));

				// An exception from drawButton is dropped so the loop goes on to the next button.
				try
				{
					PanelRenderer.drawButton(graphics, label, types[index], scrollOffset + itemX[index], barPadding + barTop, flag, 0, false);
				}
				catch (Exception e)
				{
				}
			}
		}

		if (tabsActive)
		{
			tabListLeft = width - (tabWidth * (tabNames.length - 1) + itemHeight) >> 1;
			for (int index = 0; index < tabNames.length; index++)
			{
				int flag = activeTab == index ? 3 : 0;
				String name = tabNames[index];
				String type = (String) tabTypes.get(index);
				// Tabs sit one view width left of tabX and move with scrollOffset, so they are
				// off-screen at offset 0 and at tabX at offset viewWidth, while buttons do the
				// opposite.
				PanelRenderer.drawButton(graphics, name, type, scrollOffset + (tabX[index] - viewWidth), barPadding + barTop, flag, selectTimer, index == pendingTab);
			}

			if (selectTimer > 0)
			{
				selectTimer--;
				if (selectTimer == 0)
				{
					String target = (String) tabTargets.get(pendingTab);
					int current = activeTab;
					int next = pendingTab;
					// The target is the lower-cased _Q key, and the text after its first three
					// characters must parse as an integer, e.g. "_q=12" gives page 12; otherwise
					// parseInt throws out of draw.
					int page = Integer.parseInt(target.substring(3));

					// remember the state of the tab being left
					savedTabs[current] = GameCanvas.history;
					// The leaving tab's state is stored under the old activeTab before that index
					// changes, so going back restores it.
					savedPage[current] = MidletApp.loader.pageIndex;
					savedFocus[current] = MidletApp.loader.page.focusIndex;
					savedScroll[current] = MidletApp.loader.page.scrollPos;
					savedSet[current] = true;

					// A tab visited before gets back its own history and reopens its saved page
					// with scroll and focus. A first visit starts a fresh history at the target
					// page.
					if (savedSet[next])
					{
						GameCanvas.history = savedTabs[next];
						GameCanvas.historyEnabled = false;
						// pendingRestore holds the page, then the scroll, then the focus, as a
						// history entry does.
						MidletApp.loader.pendingRestore = new int[3];
						MidletApp.loader.pendingRestore[0] = savedPage[next];
						MidletApp.loader.pendingRestore[1] = savedScroll[next];
						MidletApp.loader.pendingRestore[2] = savedFocus[next];
						MidletApp.loader.pushPage(savedPage[next]);
					}
					else
					{
						GameCanvas.history = new Vector();
						MidletApp.loader.pushPage(page);
					}

					activeTab = pendingTab;
				}
			}
		}

		// Edge arrows appear only when both pages exist.
		if (tabsActive && MidletApp.running && labels.length > 0)
		{
			// Cleared each frame so handleTap tests only the arrow on the current page; in
			// mid-slide neither flag is set.
			leftHintVisible = false;
			rightHintVisible = false;

			if (scrollOffset == 0)
			{
				leftHintVisible = true;
				PanelRenderer.drawLeftArrow(graphics, hintCountdown > 0);
				// After an arrow tap the arrow is drawn pressed until the countdown ends, and then
				// the slide toward the tab page begins.
				if (hintCountdown > 0)
				{
					hintCountdown--;
					if (hintCountdown == 0)
					{
						slideState = 1;
						slideStep = 0;
					}
				}
			}

			if (scrollOffset == viewWidth)
			{
				rightHintVisible = true;
				PanelRenderer.drawRightArrow(graphics, hintCountdown > 0);
				if (hintCountdown > 0)
				{
					hintCountdown--;
					if (hintCountdown == 0)
					{
						slideState = 2;
						slideStep = 0;
					}
				}
			}
		}

		// slide between the button page and the tab page over five frames
		if (slideState == 1)
		{
			// Eased steps: viewWidth 480 gives 240, 336, 408, 441, 480, and the slide ends on step
			// 5.
			slideStep++;
			if (slideStep == 1)
				scrollOffset = (int) (viewWidth * 0.5);
			if (slideStep == 2)
				scrollOffset = (int) (viewWidth * 0.7);
			if (slideStep == 3)
				scrollOffset = (int) (viewWidth * 0.85);
			if (slideStep == 4)
				scrollOffset = (int) (viewWidth * 0.92);
			if (slideStep == 5)
				scrollOffset = viewWidth;
			if (slideStep == 5)
				slideState = 0;
		}

		if (slideState == 2)
		{
			// Mirror of the slide above: viewWidth 480 gives 240, 144, 72, 38, 0.
			slideStep++;
			if (slideStep == 1)
				scrollOffset = (int) (viewWidth * 0.5);
			if (slideStep == 2)
				scrollOffset = (int) (viewWidth * 0.3);
			if (slideStep == 3)
				scrollOffset = (int) (viewWidth * 0.15);
			if (slideStep == 4)
				scrollOffset = (int) (viewWidth * 0.08);
			if (slideStep == 5)
				scrollOffset = 0;
			if (slideStep == 5)
				slideState = 0;
		}
	}

	/**
	 * config is a comma-separated list of key:value[:type] entries. Inside a key, ';' stands in
	 * for a separator that splitting would otherwise consume. A page load on the engine thread and
	 * a resize on the main thread both call this, so one call runs at a time.
	 */
	static synchronized public void loadConfig(String config, int width, int height)
	{
		// While paused, any config containing "GOTO" anywhere, labels included, is passed to
		// CoreMapActivity and not parsed.
		if (MidletApp.paused && config.contains("GOTO"))
		{
			CoreMapActivity.setGotoCommand(config);
			return;
		}

		String[] chunks = config.split("\\,");
		Vector labelsVec = new Vector();
		Vector typesVec = new Vector();
		Vector actionsVec = new Vector();
		ContactList.initLists();

		boolean hasWeb = false;
		boolean webOnly = true;
		boolean hasConflict = false;

		int i = 0;
		// First pass over keys only. A single _W key with no _E or _C keeps hasWeb, so that entry
		// becomes an ordinary button. Two _W keys, or any _E or _C, send all such entries to
		// ContactList behind one header button; _E or _C also turns that header from globe/webs
		// into call/contacts.
		while (i < chunks.length)
		{
			try
			{
				String token = chunks[i].split("\\:")[0].trim().toLowerCase();
				if (hasWeb && token.toUpperCase().startsWith("_W"))
					hasConflict = true;
				else if (token.toUpperCase().startsWith("_W"))
					hasWeb = true;
				else if (token.toUpperCase().startsWith("_E") || token.toUpperCase().startsWith("_C"))
				{
					hasConflict = true;
					webOnly = false;
				}
			}
			catch (Exception e)
			{
			}
			i++;
		}

		if (hasWeb && hasConflict)
			hasWeb = false;

		String groupKey = null;
		boolean started = false;
		boolean addedHeader = false;

		i = 0;
		while (i < chunks.length)
		{
			try
			{
				// A chunk with no ':' makes parts[1] throw, and the catch just skips that chunk.
				String[] parts = chunks[i].split("\\:");
				String key = parts[0].trim().toLowerCase();
				// ';' is turned back into ',' for _S and NAVI keys and into ':' for _W keys. Keys
				// are lower-cased first, so every stored action text is lower case.
				if (key.toUpperCase().startsWith("_S"))
					key = key.replace(';', ',');
				if (key.toUpperCase().startsWith("_W"))
					key = key.replace(';', ':');
				if (key.toUpperCase().startsWith("NAVI"))
					key = key.replace(';', ',');

				String value = parts[1].trim();
				String type;
				if (parts.length > 2)
					type = parts[2].trim().toLowerCase();
				else
					type = "-";

				// _Z sets the group for the _Q entries after it, and a _Q before any _Z is
				// ignored.
				if (key.toUpperCase().startsWith("_Z"))
				{
					groupKey = value.toLowerCase();
				}
				else if (key.toUpperCase().startsWith("_Q"))
				{
					// The first accepted _Q of a new group clears all tab lists and saved per-tab
					// state. A repeat of lastTabKey adds nothing and keeps the old tabs.
					if (groupKey != null && !groupKey.equalsIgnoreCase(lastTabKey))
					{
						if (!started)
						{
							tabTitles = new Vector();
							tabTargets = new Vector();
							tabTypes = new Vector();
							activeTab = 0;
							savedTabs = new Vector[8];
							savedPage = new int[8];
							savedFocus = new int[8];
							savedScroll = new int[8];
							savedSet = new boolean[8];
							started = true;
						}

						tabTitles.add(value);
						tabTargets.add(key);
						tabTypes.add(type);
					}
				}
				else if (!hasWeb && (key.toUpperCase().startsWith("_W") || key.toUpperCase().startsWith("_E") || key.toUpperCase().startsWith("_C")))
				{
					// Every web and contact entry goes to ContactList, but only the first adds the
					// header button.
					ContactList.addEntry(value, key);
					if (!addedHeader)
					{
						if (webOnly)
							typesVec.add("globe");
						else
							typesVec.add("call");

						if (webOnly)
							labelsVec.add(CoreDialogYesNo.localize("webs"));
						else
							labelsVec.add(CoreDialogYesNo.localize("contacts"));

						actionsVec.add("_Q=...");
					}
					addedHeader = true;
				}
				else
				{
					typesVec.add(type);
					labelsVec.add(value);
					actionsVec.add(key);
				}
			}
			catch (Exception e)
			{
			}
			i++;
		}

		// Button arrays are all rebuilt to the new count, so any press still counting down is
		// dropped.
		labels = new String[labelsVec.size()];
		types = new String[labelsVec.size()];
		actions = new String[labelsVec.size()];
		enabled = new boolean[labelsVec.size()];
		pressTimers = new int[labelsVec.size()];
		itemX = new int[labelsVec.size()];

		i = 0;
		while (i < labelsVec.size())
		{
			labels[i] = (String) labelsVec.get(i);
			actions[i] = (String) actionsVec.get(i);
			types[i] = (String) typesVec.get(i);

			// With no type given, the built-in actions get default icons; other actions keep "-".
			if (types[i].equals("-"))
			{
				if (actions[i].equalsIgnoreCase("SELPOI"))
					types[i] = "gps";
				if (actions[i].equalsIgnoreCase("MYPOS"))
					types[i] = "home";
				if (actions[i].equalsIgnoreCase("GOTO"))
					types[i] = "goto";
				if (actions[i].equalsIgnoreCase("NAVI"))
					types[i] = "map";
			}

			itemX[i] = 0;
			enabled[i] = true;
			pressTimers[i] = 0;
			i++;
		}

		// If this config added no tabs, the previous tabNames and tabsActive remain in force.
		if (tabTitles.size() > 0)
		{
			tabNames = new String[tabTitles.size()];
			tabX = new int[tabTitles.size()];
			i = 0;
			while (i < tabTypes.size())
			{
				tabNames[i] = (String) tabTitles.get(i);
				i++;
			}

			tabsActive = true;
			if (groupKey != null)
				lastTabKey = groupKey;
		}

		// Runs after tabNames is filled, because layout measures the tab labels.
		layoutItems(width, height);

		i = 0;
		while (i < types.length)
		{
			boolean canDisable = false;
			if (actions[i].equalsIgnoreCase("SELPOI"))
				canDisable = true;
			if (actions[i].equalsIgnoreCase("MYPOS"))
				canDisable = true;
			if (actions[i].equalsIgnoreCase("GOTO"))
				canDisable = true;
			if (actions[i].equalsIgnoreCase("NAVI"))
				canDisable = true;
			if (actions[i].toUpperCase().startsWith("_M"))
				canDisable = true;
			if (actions[i].toUpperCase().startsWith("_S"))
				canDisable = true;

			// Both the true and false variants of each icon are loaded. Play buttons also need the
			// stop icon, because refreshEnabled switches them to stop while audio plays.
			PanelRenderer.loadCachedIcon(types[i], true);
			PanelRenderer.loadCachedIcon(types[i], false);

			if (types[i].equalsIgnoreCase("play"))
			{
				PanelRenderer.loadCachedIcon("stop", true);
				if (canDisable)
					PanelRenderer.loadCachedIcon("stop", false);
			}
			i++;
		}

		if (tabTitles.size() > 0)
		{
			i = 0;
			while (i < tabTypes.size())
			{
				PanelRenderer.loadCachedIcon((String) tabTypes.get(i), true);
				i++;
			}
		}

		refreshEnabled();
		resetScrollOffset();
	}

	/**
	 * Recomputes each button's enabled flag from current map, GPS and screen state, and switches
	 * _A= buttons between play and stop.
	 */
	static private void refreshEnabled()
	{
		int i = 0;
		while (i < actions.length)
		{
			boolean pass = true;

			if (actions[i].equalsIgnoreCase("GOTO"))
			{
				if (GameCanvas.mapItem == null)
					pass = false;
				else if (GameCanvas.returnFromMap)
					pass = false;
				else if (GameCanvas.gotoSuppressed)
					pass = false;
				else if (GameCanvas.returnPageId[GameCanvas.mapItem.mapIndex] == -1)
					pass = false;
			}

			if (actions[i].equalsIgnoreCase("NAVI"))
			{
				if (GameCanvas.mapItem == null)
					pass = false;
				else if (GameCanvas.gotoSuppressed)
					pass = false;
				else if (GameCanvas.selectedPoi[GameCanvas.mapItem.mapIndex] == -1)
					pass = false;
				else if (GameCanvas.poiGeoX[GameCanvas.selectedPoi[GameCanvas.mapItem.mapIndex]] == -1)
					pass = false;
			}

			if (actions[i].equalsIgnoreCase("MYPOS"))
			{
				if (MidletApp.gpsLongitude == -1)
					pass = false;
				else if (MidletApp.gpsLatitude == -1)
					pass = false;
				else if (GameCanvas.mapItem == null)
					pass = false;

				if (pass)
				{
					// Same projection and bounds as the MYPOS press in draw, so the button is
					// enabled only when pressing it would move the map.
					int[] coords = GameCanvas.toScreenCoords(GameCanvas.gpsFileExists ? MidletApp.gpsLatitude : MidletApp.gpsLongitude, GameCanvas.gpsFileExists ? MidletApp.gpsLongitude : MidletApp.gpsLatitude);
					coords[0] = coords[0] * GameCanvas.zoomLevel[GameCanvas.mapItem.mapIndex] / 100;
					coords[1] = coords[1] * GameCanvas.zoomLevel[GameCanvas.mapItem.mapIndex] / 100;

					if (coords[0] <= 0)
						pass = false;
					else if (coords[1] <= 0)
						pass = false;
					else if (coords[0] >= GameCanvas.mapItem.viewWidth)
						pass = false;
					else if (coords[1] >= GameCanvas.mapItem.viewHeight)
						pass = false;
				}
			}

			if (actions[i].equalsIgnoreCase("SELPOI"))
			{
				if (GameCanvas.mapItem == null)
					pass = false;
				else if (GameCanvas.selectedPoi[GameCanvas.mapItem.mapIndex] == -1 && GameCanvas.selectionX[GameCanvas.mapItem.mapIndex] <= -9000)
					pass = false;
			}

			// _M= and _S= buttons are disabled when Screen.wasPrevious is set. _A= buttons show
			// stop while their audio plays and play otherwise.
			if (!actions[i].toUpperCase().startsWith("_M=") || !Screen.wasPrevious)
			{
				if (!actions[i].toUpperCase().startsWith("_S=") || !Screen.wasPrevious)
				{
					if (actions[i].toUpperCase().startsWith("_A="))
					{
						if (MidletApp.isAudioPlaying(actions[i].substring(3)))
							types[i] = "stop";
						else
							types[i] = "play";
					}
				}
				else
					pass = false;
			}
			else
				pass = false;

			enabled[i] = pass;
			i++;
		}
	}

	/**
	 * Picks one of three size classes by the smaller side (<320, 320..399, ≥400). The largest
	 * class has taller items and a taller bar, and barTop places the bar at the bottom of the
	 * screen.
	 */
	static private void layoutItems(int width, int height)
	{
		int min = Math.min(width, height);
		if (MidletApp.running || tabsActive)
		{
			if (min < 320)
			{
				PanelRenderer.configureText(false, true);
				itemHeight = 32;
				barHeight = PanelRenderer.getTextHeight() + 42;
				if (MidletApp.running)
					itemWidth = PanelRenderer.maxTextWidth(labels);
				if (tabsActive)
					tabWidth = PanelRenderer.maxTextWidth(tabNames);
				barPadding = 4;
				barTop = height - barHeight;
			}
			else if (min < 400)
			{
				PanelRenderer.configureText(false, false);
				itemHeight = 32;
				barHeight = PanelRenderer.getTextHeight() + 42;
				if (MidletApp.running)
					itemWidth = PanelRenderer.maxTextWidth(labels);
				if (tabsActive)
					tabWidth = PanelRenderer.maxTextWidth(tabNames);
				barPadding = 4;
				barTop = height - barHeight;
			}
			else
			{
				PanelRenderer.configureText(true, false);
				itemHeight = 48;
				barHeight = PanelRenderer.getTextHeight() + 58;
				if (MidletApp.running)
					itemWidth = PanelRenderer.maxTextWidth(labels);
				if (tabsActive)
					tabWidth = PanelRenderer.maxTextWidth(tabNames);
				barPadding = 4;
				barTop = height - barHeight;
			}

			// Spacing is the widest label plus 10.
			if (MidletApp.running)
				itemSpacing = itemWidth + 10;
			if (tabsActive)
				tabSpacing = tabWidth + 10;

			if (MidletApp.running)
			{
				int i = 0;
				// An odd count centres the middle item: 3 items, width 480, spacing 90 gives 150,
				// 240, 330. An even count straddles the centre: 4 items give 105, 195, 285, 375.
				if (itemX.length % 2 == 1)
				{
					int center = width >> 1;
					center -= itemX.length / 2 * itemSpacing;
					int index = 0;
					while (index < itemX.length)
					{
						itemX[index] = itemSpacing * index + center;
						index++;
					}
				}
				else
				{
					int center = width >> 1;
					int half = itemX.length / 2;
					int start = center - (itemSpacing >> 1) - (half - 1) * itemSpacing;
					while (i < itemX.length)
					{
						itemX[i] = itemSpacing * i + start;
						i++;
					}
				}
			}

			if (tabsActive)
			{
				int i = 0;
				if (tabX.length % 2 == 1)
				{
					int center = width >> 1;
					center -= tabX.length / 2 * tabSpacing;
					int index = 0;
					while (index < tabX.length)
					{
						tabX[index] = tabSpacing * index + center;
						index++;
					}
				}
				else
				{
					int center = width >> 1;
					int half = tabX.length / 2;
					int start = center - (tabSpacing >> 1) - (half - 1) * tabSpacing;
					while (i < tabX.length)
					{
						tabX[i] = tabSpacing * i + start;
						i++;
					}
				}
			}

			PanelRenderer.loadPanel();
			PanelRenderer.reloadIcons();
		}
		else
		{
			// With neither buttons nor tabs, barTop 0 hides the bar in draw and the bitmap cache
			// is dropped.
			barTop = 0;
			barHeight = 0;
			PanelRenderer.bitmapCache = null;
		}
	}
}
