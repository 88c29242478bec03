/*
 * Builds one menu page from serialized data and then lays it out, draws it and handles its input.
 * The constructor reads an offset and an item list from the passed stream. The offset points into
 * a byte blob that is loaded once and shared; the blob holds the background layer, screen-size
 * conditions, bar kinds, a timer, colours and flags. layoutAll numbers the visible items and
 * restores saved item state. paint records each row's position in the per-row arrays that the
 * scroll, focus and pointer methods read, so those methods need a paint after every layout.
 * activateItem turns an item's action code into side effects and returns a page id, a special code
 * or -1. Static fields carry saved state, the blob and flags from one screen to the next.
 */
package com.selvalix.mobile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.NavigationAction;
import unnamed.Painter;
import unnamed.Route;

public final class Screen {

    /**
     * Indexed by stateSlot. A value of 0 means the slot has no saved state; any other value is a
     * 1-based index into cacheData. stateSlot must be below 1000, because layoutItems indexes this
     * array outside any try block.
     */
    private static int[] cacheSlots = new int[1000];

    /**
     * Byte arrays written by saveState, one per slot that has been saved. A slot's array is
     * appended on its first save and overwritten in place after that.
     */
    private static Vector cacheData = new Vector();

    /**
     * The first item with kindCode 3. paint draws it against the bottom edge, in the same band as
     * footerItem, and handlePointer answers a tap on it with -3.
     */
    public MenuItem headerItem;
    boolean hidden = false;

    /**
     * Background layer read from the precached blob. paint draws it in two passes, 1 before the
     * items and 3 after them, except on map screens.
     */
    MapLayer background = null;

    /**
     * Holds only kindCode 1 items that pass the constructor's filters. List order is drawing
     * order, and it is also the order in which saved state is written and read back.
     */
    public Vector items = new Vector();

    public int width = 0;
    public int height = 0;

    int headerHeight = 0;
    public int footerHeight = 0;

    public boolean repaint = true;

    /**
     * Largest size reported for each index through recordSize. layoutAll clears it, and items read
     * it through layoutWithSizes. Indexes must stay below 200.
     */
    public int[] itemHeights = new int[200];

    /**
     * These four arrays are sized in layoutItems to the number of visible items, with a minimum of
     * 1. paint fills them keyed by lastIndex: the item's index in items, its drawn Y, its offset
     * and its size. scrollDown and scrollUp read them back.
     */
    int[] itemIndexes = null;
    int[] itemPositions = null;
    int[] itemOffsets = null;
    int[] itemSizes = null;

    public boolean waiting = false;
    public boolean restored = false;

    public int lastItemEnd = 0;

    /**
     * Starts at -1 so that the first clampScrollPosition sees a change and shows the scroll bar.
     */
    private int lastScroll = -1;

    /**
     * Number of paints for which the scroll bar stays drawn. It is set to 20 whenever scrollPos
     * changes and counts down once per paint.
     */
    public int flashTicks = 0;

    public int offsetX = 0;
    public int offsetY = 0;

    public boolean closing = false;
    /**
     * Countdown used in paint after setItemText. When it reaches zero, waiting is cleared and
     * state is saved.
     */
    public int closeTicks = 10;

    boolean allowScroll = true;

    /**
     * Holds a visible-row number, meaning an item's lastIndex, not a position in items.
     */
    public int focusIndex = 0;
    /**
     * Both are recomputed on every paint from visible items that do not follow a centered item.
     * 10000 is a sentinel that paint turns into -1 when no such item exists.
     */
    int firstSelectable = 10000;
    int lastSelectable = -1;

    private boolean needLayout = false;
    public MenuItem focusedItem = null;

    /**
     * Starts at -997, a value no lastIndex takes, since lastIndex is either 0 or more or -2. The
     * first updateFocusListeners therefore finds no previous item to notify.
     */
    int lastFocus = -997;

    int stateKey;
    /**
     * Selects this screen's saved-state entry in cacheSlots, and serves as the pageCache key in
     * activateItem.
     */
    public int stateSlot;

    /**
     * When both timerAction and timerInterval are set, tick runs timerAction every timerInterval
     * milliseconds. timerStart stays -1 until the first tick starts the clock.
     */
    public String timerAction = null;
    public int timerInterval = 0;
    long timerStart = -1;

    public boolean visible = true;

    public Hashtable cache = unnamed.PluginLoader.cache;

    public boolean isMapScreen = false;

    public boolean hasNews = false;
    public boolean loaded = false;

    public boolean scrolling = false;
    public boolean fixedSize = false;

    /**
     * Applied once, after the next relayout in paint, and then reset to -1. pendingFocus is a
     * scroll position in pixels; pendingIndex is a focus index.
     */
    public int pendingFocus = -1;
    public int pendingIndex = -1;

    /**
     * Number of further paints that re-run clampScrollPosition after a relayout.
     */
    public int refreshTicks = 0;

    /**
     * Set when action -46 leads back to the map's return page. leave copies it into the static
     * wasPrevious flag.
     */
    public boolean wentBack = false;

    /**
     * Makes tick activate hasAltFlag items once only, and only once the screen is drawn without an
     * offset.
     */
    private boolean backgroundDrawn = false;

    /**
     * getHeaderId returns this value. handlePointer overwrites headerItemScale with
     * headerItem.kind when headerItem is tapped, and getFooterY returns footerItemKind.
     */
    int headerItemKind;

    int headerItemScale;

    int footerItemKind;
    int backgroundColor;

    int scrollBarColor;

    /**
     * The first item with kindCode 2. It is drawn at the top, and its bottom edge gives
     * headerHeight.
     */
    public MenuItem firstItem;

    /**
     * The first item with kindCode 4. handlePointer answers a tap on it with -2.
     */
    public MenuItem footerItem;

    /**
     * Creates a new instance of Screen
     */

    public Screen(DataInputStream dataInput, int key, int slot) throws IOException {

        // These timing statistics are static, so each new screen resets them for the whole
        // process.
        lastFlag = 0;
        updateMillis = 0;
        lastWidth = 0;
        lastHeight = 0;

        startMillis = System.currentTimeMillis();

        // The language and font in effect when the screen was built are kept, so that action -33
        // can put them back.
        defaultLang = GameCanvas.language;
        defaultFont = GameCanvas.fontId;

        // Byte offset into the precached blob at which this screen's record starts.
        int pos = dataInput.readInt();

        // The asset is read once per process, in 1024-byte chunks, and every later Screen reuses
        // the same array.
        if (precached == null) {

            ByteArrayOutputStream sink = new ByteArrayOutputStream();
            InputStream src = MidletApp.openAssetStream("/byte");
            byte[] tmp = new byte[1024];
            int n;
            while ((n = src.read(tmp)) != -1) {
                sink.write(tmp, 0, n);
            }
            src.close();
            precached = sink.toByteArray();

            sink.close();
            System.out.println("Precached: " + precached.length + " b.");
        }

        // The stream starts at pos. Because the length passed is the whole array,
        // ByteArrayInputStream stops at the end of the array.
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(precached, pos, precached.length));
        background = new MapLayer(dis, this);

        // Each break is a ";"-separated list of key:value conditions, tested in order. Once one
        // fails, the rest of that list is skipped. Example: "w:128:240;mod_i:3" with screenWidth
        // 320 fails the width test, so sprite 3 is left alone; with width 176, sprite 3 is set to
        // -7. A "t:classic" condition always fails. The count is a signed byte, so a negative
        // count runs no loop.
        byte breaks = dis.readByte();

        for (int i = 0; i < breaks; i++) {
            String[] conds = split(GameCanvas.readString(dis), ";");
            boolean allowed = true;
            for (int br = 0; br < conds.length; br++) {
                if (allowed) {

                    String[] parts = split(conds[br], ":");

                    if (parts[0].equals("w")) {
                        int f = Integer.parseInt(parts[1]);
                        int t = Integer.parseInt(parts[2]);
                        if (GameCanvas.screenWidth < f || GameCanvas.screenWidth > t) {
                            allowed = false;
                        }
                    }
                    if (parts[0].equals("h")) {
                        int f = Integer.parseInt(parts[1]);
                        int t = Integer.parseInt(parts[2]);
                        if (GameCanvas.screenHeight < f || GameCanvas.screenHeight > t) {
                            allowed = false;
                        }
                    }

                    if (parts[0].equals("t")) {
                        if (parts[1].equals("classic")) {
                            allowed = false;
                        }
                    }

                    if (parts[0].equals("mod_i")) {
                        background.spriteIds[Integer.parseInt(parts[1])] = -7;
                    }

                }
            }

        }

        // Runs after the mod_i changes, so the clip reflects the modified sprites.
        background.setClip(this);

        stateKey = key;
        stateSlot = slot;

        // The fields below are read in a fixed order that must match the blob's layout: three
        // shorts, an optional timer, two colours and three flag bytes.
        headerItemKind = dis.readShort();

        headerItemScale = dis.readShort();

        footerItemKind = dis.readShort();

        boolean timerPresent = dis.readByte() == 1;
        if (timerPresent) {
            timerAction = GameCanvas.readString(dis);
            timerInterval = dis.readInt();
        }

        backgroundColor = GameCanvas.readValue(dis);
        scrollBarColor = GameCanvas.readValue(dis);

        restored = dis.readByte() == 1;
        visible = dis.readByte() == 1;
        isMapScreen = dis.readByte() == 1;

        dis.close();

        // A map screen is never marked visible, whatever its flag byte holds.
        if (isMapScreen) {
            visible = false;
        }

        // The item records follow the offset in the caller's stream itself, not in the blob.
        int itemCount = dataInput.readInt();

        for (int i = 0; i < itemCount; i++) {
            // The scaling globals are reset before each item. MenuItem's constructor may change
            // them, and the results are copied into that item's override fields.
            GameCanvas.scaledWidth = GameCanvas.screenWidth;
            GameCanvas.scaledHeight = GameCanvas.screenHeight;
            GameCanvas.scaled = false;

            MenuItem it = new MenuItem(dataInput, this);

            it.overrideW = GameCanvas.scaledWidth;
            it.overrideH = GameCanvas.scaledHeight;
            it.overrideSize = GameCanvas.scaled;

            // An invalid item has already been read in full, so skipping it keeps the stream
            // aligned.
            if (!it.valid) {
                continue;
            }

            // kindCode routes each item: 2 is the top item, 3 is headerItem, 4 is footerItem and 1
            // is a body item. Later items with kindCode 2, 3 or 4 are dropped, as are any other
            // codes.
            if (it.kindCode == 2) {
                if (firstItem == null) {
                    firstItem = it;
                }
                continue;
            }

            if (it.kindCode == 3) {
                if (headerItem == null) {
                    it.hasHoverState = true;

                    headerItem = it;
                    // preferBack is set by action -36. It hides headerItem on every screen built
                    // afterwards.
                    if (preferBack) {
                        headerItem.text = "";
                        headerItem.visible = false;
                        headerItem.wasVisible = false;
                    }
                }
                continue;
            }

            if (it.kindCode == 4) {
                if (footerItem == null) {
                    footerItem = it;

                    // && binds tighter than ||. The footer is hidden on the first screen of the
                    // process, or when its kind is -7 and history has fewer than two entries;
                    // hasNews records that it was hidden.
                    if (firstLoad || footerItem.kind == -7 && GameCanvas.history.size() < 2) {
                        footerItem.text = "";
                        footerItem.visible = false;
                        footerItem.wasVisible = false;
                        hasNews = true;
                    }
                }
                continue;
            }

            if (it.kindCode == 1) {

                boolean add = false;

                if (isMapScreen) {

                    // on map screens only the map and its title are kept
                    boolean custom = false;

                    if (it.title != null) {

                        if (it.title.equals("MAP_MAP")) {
                            custom = true;
                            mapItem = it;
                        }
                        if (it.title.equals("MAP_TITLE")) {
                            custom = true;
                            mapTitleItem = it;
                        }
                    }

                    if (custom) {
                        add = true;
                    }
                } else {
                    add = true;
                }

                // After a return from the map, a noBackground item is not added. Instead, the
                // trailing run of centered items is spread evenly across the width. For three
                // items the anchors are 0, 33 and 67 and the scales 33, 34 and 33; for four items
                // they are 0, 25, 50 and 75 with scale 25 each. The last item is then uncentered.
                if (it.noBackground && wasPrevious) {
                    add = false;

                    if (items.size() > 0) {
                        int pos1 = items.size() - 1;
                        int startCenteringAt = -1;
                        // Walks backwards from the end and stops at the first item that is not
                        // centered. startCenteringAt ends at the earliest item in the trailing
                        // centered run, or stays -1 when the last item is not centered.
                        while (pos1 >= 0) {
                            MenuItem prev = (MenuItem) items.elementAt(pos1);
                            if (prev.centered) {
                                startCenteringAt = pos1;
                            }
                            if (!prev.centered) {
                                break;
                            }
                            --pos1;
                        }
                        if (startCenteringAt != -1) {
                            int countToPerform = items.size() - startCenteringAt;

                            for (int o1 = startCenteringAt; o1 < items.size(); o1++) {
                                MenuItem prev = (MenuItem) items.elementAt(o1);
                                int num = o1 - startCenteringAt + 1;
                                int result = (countToPerform == 3 ? (num == 2) ? 33 : (num == 3) ? 67 : 0 : (num - 1) * (100 / countToPerform));
                                prev.anchor = (byte) result;
                                prev.scale = (byte) ((countToPerform == 3) ? ((o1 - startCenteringAt + 1) == 2 ? 34 : 33) : 100 / countToPerform);
                            }
                        }

                        MenuItem prev = (MenuItem) items.elementAt(items.size() - 1);
                        if (prev.centered) {
                            prev.centered = false;
                        }
                    }
                }

                // Kind -7 items are dropped while history has fewer than two entries, so there is
                // nothing to go back to.
                if (it.kind == -7 && GameCanvas.history.size() < 2) {
                    add = false;
                }

                if (add) {
                    items.addElement(it);
                }

            }

        }
        if (headerItem != null) {
            if (headerItem.kind == -49) {
                if (headerItem.caption == null || headerItem.caption.trim().length() == 0) {
                    headerItem.kind = -49;
                    headerItem.text = "";
                }
            }
        }

        // Map screens rely on a kindCode 2 item being present; without one, firstItem is null
        // here.
        if (isMapScreen) {
            firstItem.skipLayout = true;
        }

        // A kind -49 header starts the hint bar with its caption, and any other header stops it.
        // With no header the hint bar is left as it is.
        if (headerItem != null) {
            if (headerItem.kind == -49) {
                MidletApp.startHintBar(headerItem.caption);
            } else {
                MidletApp.stopHintBar();
            }
        }

        // Cleared after the first screen, so only that screen hides its footer through firstLoad.
        firstLoad = false;

        busy = false;

        loadMillis = System.currentTimeMillis() - startMillis;
    }

    private static int sendSmsOr(String number, String text, int fallback) {
        try {
            String destination = "sms://" + number;
            NavigationAction conn = (NavigationAction) new NavigationAction(destination);
            Route msg = conn.createTarget();
            // accented characters are transliterated, other non-ASCII characters are dropped
            String strip = new String("áčďéěíľňóřšťúůýžÁČĎÉĚÍĽŇÓŘŠŤÚŮÝŽ");
            String replace = new String("acdeeilnorstuuyzACDEEILNORSTUUYZ");
            StringBuffer b = new StringBuffer();
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c < 127) {
                    b.append(c);
                } else {
                    for (int i2 = 0; i2 < strip.length(); i2++) {
                        if (c == strip.charAt(i2)) {
                            c = replace.charAt(i2);
                        }
                    }
                    if (c < 127) {
                        b.append(c);
                    }
                }
            }

            msg.body = b.toString();
            conn.perform();
            busy = true;
        } catch (Exception e) {

            return -1;
        }
        return fallback;
    }

    /**
     * Each pass searches from the start of the current output. Example: replaceAll("a{X}b{X}",
     * "{X}", "1") gives "a1b1". search must be non-empty, and replace must not contain search, or
     * the loop never ends.
     */
    public static String replaceAll(String input, String search, String replace) {
        String output = input;
        int pos;
        do {
            pos = output.indexOf(search);
            if (pos != -1) {
                output = output.substring(0, pos) + replace + output.substring(pos + search.length());
            }
        } while (pos != -1);
        return output;
    }

    /**
     * Always returns at least one element. Example: "a||b" split on "|" gives "a", "" and "b"; an
     * empty input gives one empty string; a trailing separator adds a trailing empty string. sep
     * must be non-empty, or the loop never ends.
     */
    public static String[] split(String input, String sep) {
        int pos;
        Vector v = new Vector();

        pos = input.indexOf(sep);
        String s = input;
        while (pos >= 0) {
            String part = s.substring(0, pos);
            v.addElement(part);
            s = s.substring(pos + sep.length());
            pos = s.indexOf(sep);
        }
        v.addElement(s);

        String[] vals = new String[v.size()];
        if (v.size() > 0) {
            for (int i = 0; i < v.size(); i++) {
                vals[i] = (String) v.elementAt(i);
            }
        }

        return vals;
    }

    /**
     * Fills a template from the current item states in two passes. The first pass handles option
     * kinds and builds "name=value;" pairs; the second handles -12 text items. The pairs, without
     * the last ";", replace {FFDATA}, and each {VAR:name} is replaced through
     * GameCanvas.resolveTag. The result is trimmed.
     */
    private String expandTemplate(String text) {
        Enumeration e;
        MenuItem it;

        e = items.elements();

        String lastDot = "";
        String data = "";
        int counter = 0;

        while (e.hasMoreElements()) {
            it = (MenuItem) e.nextElement();

            // Kinds -80 to -90 substitute their variant number for {caption} and always add a pair
            // to the data.
            if (it.kind <= -80 && it.kind >= -90) {
                text = replaceAll(text, "{" + it.caption + "}", String.valueOf(it.variant));
                data += it.caption + "=" + it.variant + ";";
            }

            if (it.kind == -20) {
                if (it.variant == 1) {
                    data += it.caption + "=" + it.variant + ";";
                }
            }

            // counter counts consecutive -40 items that share a caption, so the pair records the
            // 1-based position of the chosen item in its group. Example: three items captioned
            // "size", with the third chosen, give "size=3;". The counter resets only when the
            // caption changes.
            if (it.kind == -40) {

                if (!lastDot.equals(it.caption)) {
                    counter = 0;
                }

                lastDot = it.caption;
                counter++;

                if (it.variant == 1) {
                    data += it.caption + "=" + counter + ";";
                }
            }

            // params for a -20 item is "on|off". Example: "YES|NO" with variant 0 replaces {agree}
            // with "NO". An empty chosen value leaves the tag unreplaced.
            if (it.kind == -20 && it.params != null) {

                String tag = "{" + it.caption + "}";
                String[] parts = split(it.params, "|");

                if (parts.length > 1) {

                    String val;

                    if (it.variant == 1) {
                        val = parts[0];
                    } else {
                        val = parts[1];
                    }

                    if (val.length() > 0) {
                        text = replaceAll(text, tag, val);
                    }
                }

            }

            if (it.kind == -40 && it.params != null) {
                if (it.variant == 1) {
                    text = replaceAll(text, "{" + it.caption + "}", it.params);
                    data += it.caption + "=" + it.variant + ";";
                }
            }

        }

        e = items.elements();
        while (e.hasMoreElements()) {
            it = (MenuItem) e.nextElement();

            if (it.kind == -12) {
                text = replaceAll(text, "{" + it.caption + "}", it.text);
                data += it.caption + "=" + it.text + ";";
            }

        }

        // Drops the final ";" so that {FFDATA} gets "a=1;b=2" rather than "a=1;b=2;".
        data = data.trim();
        if (data.length() > 0) {
            data = data.substring(0, data.length() - 1);
        }
        data = data.trim();

        text = replaceAll(text, "{FFDATA}", data);

        int construct = 0;
        int pos;
        do {
            pos = text.indexOf("{VAR:", construct);
            if (pos != -1) {
                int pos2 = text.indexOf('}', pos);
                // An unclosed {VAR: ends expansion and leaves the rest of the text as it is.
                if (pos2 == -1) {
                    break;
                }
                String var = text.substring(pos + 5, pos2).trim();

                String repl = GameCanvas.resolveTag(var);
                // pos2 - pos + pos + 1 equals pos2 + 1, the first character after the closing
                // brace. The search then resumes at pos + 1, inside the inserted value.
                text = text.substring(0, pos) + repl + text.substring(pos2 - pos + pos + 1);
                construct = pos + 1;
            }
        } while (pos != -1);

        text = text.trim();

        return text;
    }

    /**
     * Removes only the space character; tabs and other whitespace are kept.
     */
    private static String stripSpaces(String s) {
        StringBuffer ret = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) != ' ') {
                ret.append(s.charAt(i));
            }
        }
        return ret.toString();
    }

    /**
     * For each stateful item (kinds -20, -40, -12 and -80 to -90), in list order, writes its
     * lastIndex as a short, its text as UTF and its variant as a byte. layoutItems reads these
     * records back in the same order. Any exception, for example from a null text, is swallowed
     * and nothing is stored for that save.
     */
    private void saveState() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            Enumeration e = items.elements();

            while (e.hasMoreElements()) {
                MenuItem it = (MenuItem) e.nextElement();

                if (it.kind == -20 || it.kind == -40 || it.kind == -12 || (it.kind <= -80 && it.kind >= -90)) {
                    dos.writeShort(it.lastIndex);
                    dos.writeUTF(it.text);
                    dos.writeByte(it.variant);
                }
            }

            dos.close();
            int loc = stateSlot;
            byte[] data = bos.toByteArray();
            int pos = cacheSlots[loc];

            if (pos == 0) {
                cacheData.addElement(data);
                cacheSlots[loc] = cacheData.size();
            } else {
                cacheData.setElementAt(data, pos - 1);
            }
            bos.close();
        } catch (Exception e) {

        }
    }

    private void layoutItems() {
        Enumeration e;

        // layoutDirty is static, so whichever screen lays out next handles the request.
        if (layoutDirty) {

            if (getHeaderId() == -1) {
                footerItem.skipLayout = true;
            }

            // The bars are laid out once to learn their heights. Their widthPx is then set to the
            // bottom band's inner height, and the second layout applies it.
            firstItem.layout(width, this);
            headerItem.layout(width, this);
            footerItem.layout(width, this);

            headerHeight = firstItem.getBottom();

            footerHeight = Math.max(headerItem.getBottom(), footerItem.getBottom());

            viewHeight = height - headerHeight - footerHeight;

            viewY = headerHeight;

            headerItem.widthPx = footerHeight - headerItem.marginTop - headerItem.marginBottom;

            footerItem.widthPx = footerHeight - footerItem.marginTop - footerItem.marginBottom;

            headerItem.widthAlign = 1;

            footerItem.widthAlign = 1;

            headerItem.layout(width, this);
            footerItem.layout(width, this);

            e = items.elements();
            while (e.hasMoreElements()) {
                MenuItem it = (MenuItem) e.nextElement();
                it.layout(width, this);
            }

            // Uses the viewWidth left by the previous initScroll, since this method does not set
            // it first.
            background.layout(viewWidth, viewHeight);

            firstItem.layoutWithSizes(0, (int[]) null);
            headerItem.layoutWithSizes(0, (int[]) null);
            footerItem.layoutWithSizes(0, (int[]) null);

            repaint = true;
            layoutDirty = false;

        }

        contentHeight = 0;

        e = items.elements();

        int centered = 0;

        int setFocus = -999;

        boolean hasFocus;

        int lines = 0;

        // Renumbers rows. Each visible item gets the next lastIndex and each hidden one gets -2.
        // Comparing the old lastIndex with focusIndex before renumbering keeps focus on the same
        // item.
        while (e.hasMoreElements()) {
            MenuItem it = (MenuItem) e.nextElement();

            hasFocus = false;

            if (it.visible) {
                if (it.lastIndex == focusIndex) {
                    hasFocus = true;
                }
                it.lastIndex = lines;
                lines++;

            } else {
                it.lastIndex = -2;
            }

            if (hasFocus) {
                setFocus = it.lastIndex;
            }

            it.layoutWithSizes(width, itemHeights);

            // Centered items share a row with the item after them. The row adds the larger of that
            // item's bottom and the tallest centered top. Example: centered tops of 20 and 30
            // followed by an item with bottom 25 add 30 to contentHeight.
            if (it.centered) {

                centered = Math.max(centered, it.getTop());

                lastItemEnd = it.posX + it.width;
            } else {
                int pv = contentHeight;
                contentHeight = Math.max(it.getBottom(), centered) + pv;
                centered = 0;
            }

            if (it.anchor == -2) {
                it.layout(width, this);
            }

            if (it.kind == -17) {
                it.moveCursor(-1, false);
            }
        }

        // If the focused item is no longer visible, focus falls back to row 0.
        if (setFocus != -999) {
            focusIndex = setFocus;
        } else {
            focusIndex = 0;
        }

        // Keeps at least one slot so the row arrays are never empty.
        if (lines == 0) {
            lines = 1;
        }

        itemIndexes = new int[lines];
        itemPositions = new int[lines];
        itemOffsets = new int[lines];
        itemSizes = new int[lines];

        // State is restored only on screens flagged as restored and not while a -12 input is
        // pending. The pending input's own value is saved later, when the close countdown in paint
        // ends.
        if (!waiting && restored) {
            byte[] data = null;

            viewWidth = width;

            int pv = stateSlot;
            int v = cacheSlots[pv];

            if (v != 0) {
                data = (byte[]) cacheData.elementAt(v - 1);
            }

            if (data != null) {
                try {
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                    e = items.elements();

                    // Records are matched to items in list order by comparing each record's
                    // lastIndex with the item's. The next short is read only after a match and
                    // only while bytes remain. A short or corrupt record ends the restore
                    // silently.
                    short pos = dis.readShort();

                    while (e.hasMoreElements()) {
                        MenuItem it = (MenuItem) e.nextElement();

                        if (it.lastIndex == pos) {
                            if (it.kind == -20 || it.kind == -40 || it.kind == -12 || (it.kind <= -80 && it.kind >= -90)) {
                                it.text = dis.readUTF();
                                it.variant = dis.readByte();

                                if (it.kind == -12) {
                                    it.refresh();
                                }
                                if (it.kind == -16) {
                                    it.refresh();
                                }

                                if (dis.available() > 0) {
                                    pos = dis.readShort();
                                }
                            }
                        }
                    }

                    dis.close();

                } catch (Exception ee) {
                }

            }
        }

        updateMapPosition();

    }

    /**
     * Moves scrollPos just enough to show the whole focused row, then clamps it to the range 0 to
     * contentHeight minus viewHeight. Example: with viewHeight 200 and scrollPos 0, a row at
     * offset 180 with size 50 ends at 230, so scrollPos becomes 30. When the content fits in the
     * view, scrollPos is 0.
     */
    private void clampScroll() {

        if (focusIndex >= 0 && focusIndex < itemPositions.length) {
            int top = scrollPos;
            int bottom = scrollPos + viewHeight;

            int itemOffsetTop = itemOffsets[focusIndex];
            int itemOffsetBottom = itemOffsets[focusIndex] + itemSizes[focusIndex];

            if (top > itemOffsetTop) {
                scrollPos = itemOffsetTop;
            }

            if (bottom < itemOffsetBottom) {
                scrollPos = itemOffsetBottom - viewHeight;
            }

            if (scrollPos < 0) {
                scrollPos = 0;
            }

            if (contentHeight > viewHeight) {
                if (scrollPos + viewHeight > contentHeight) {
                    scrollPos = contentHeight - viewHeight;
                }
            } else {
                scrollPos = 0;
            }

        }
    }

    /**
     * Process-wide counters and timings. The constructor, layoutAll and other code write them; no
     * comparison against them is shown here.
     */
    public static int pendingUpdates = 0;

    public static String defaultLang = "";
    public static int defaultFont = 0;

    public static long loadMillis = 0;
    public static long updateMillis = 0;

    public static long lastWidth = 0;
    public static long lastHeight = 0;
    public static long lastFlag = 0;

    public static long startMillis = 0;

    public static long drawStartMillis = 0;

    public static long frameMillis = 0;

    public static long idleMillis = 0;

    public static long totalMillis = 0;

    /**
     * resolveKind(bg) supplies the action code. Option kinds update their variant, save state and
     * become -77, which later turns into -1. An activateScript result other than -1 wins over
     * everything else. -8 and -7 are returned unchanged. Most other codes cause side effects and
     * become either a page id parsed from the caption or -1. Unknown codes are returned as they
     * are.
     */
    public final int activateItem(MenuItem it, boolean bg) {

        int action = it.resolveKind(bg);

        focusedItem = it;
        repaint = true;

        // Radio group: every -40 item with the same caption is cleared, then this one is selected.
        // params longer than five characters are read as a four-letter command, compared in lower
        // case, followed by its value from the sixth character. Example: "lang:en" sets the
        // language to "en"; "font:2" sets font 2.
        if (action == -40) {

            Enumeration e = items.elements();
            while (e.hasMoreElements()) {
                MenuItem m = (MenuItem) e.nextElement();

                if (m.kind == -40) {
                    if (m.caption != null && m.caption.equals(it.caption)) {
                        m.variant = 0;
                    }
                }
            }

            it.variant = 1;

            if (it.params != null) {

                if (it.params.length() > 5) {

                    String act = it.params.toLowerCase().substring(0, 4);

                    if (act.equals("lang")) {
                        GameCanvas.language = it.params.substring(5);
                    }
                    if (act.equals("font")) {
                        GameCanvas.fontId = Integer.parseInt(it.params.substring(5));
                    }

                }

            }

            saveState();

            action = -77;
        }

        if (action <= -80 && action >= -90) {
            it.variant++;
            // Kind -k cycles its variant through k - 79 states. For example, -83 goes 0, 1, 2, 3,
            // then wraps back to 0 on reaching 4; -80 stays at 0.
            if (it.variant == -action - 80 + 1) {
                it.variant = 0;
            }

            saveState();

            action = -77;
        }

        // A toggle flips between variants 0 and 1.
        if (action == -20) {
            if (it.variant == 0) {
                it.variant = 1;
            } else {
                it.variant = 0;
            }

            saveState();

            action = -77;
        }

        if (it.activateScript != null) {
            int res = GameCanvas.findItemIndex(it.activateScript, this, it);
            if (res != -1) {
                return res;
            }
        }

        // -8 and -7 skip every branch below and reach the caller unchanged.
        if (action != -8 && action != -7) {

            if (action == -77) {
                action = -1;
            } else if (action == -50) {
                GameCanvas.history = new Vector();
                GameCanvas.historyEnabled = false;
                action = Integer.parseInt(it.caption);
            } else if (action == -10) {
                String text = expandTemplate(it.caption);
                String[] values = split(text, "|");

                String number = values[0];
                String message = values[1];

                pendingItem = it;

                action = sendSmsOr(number, message, -1);
            } else if (action == -19) {

                String text = expandTemplate(it.caption);
                String[] values = split(text, "|");

                String next = values[0];
                String number = values[1];
                String message = values[2];

                pendingItem = it;

                action = sendSmsOr(number, message, Integer.parseInt(next));
            } else if (action == -11) {
                String url = expandTemplate(it.caption);

                try {
                    MidletApp.openUrl(url);
                } catch (Exception e) {
                }

                action = -1;
            } else if (action == -18) {
                String[] values = split(it.caption, "|");
                GameCanvas.storeSetting("LANG", values[0]);
                GameCanvas.savedLanguage = values[0].toLowerCase();

                GameCanvas.saveData();
                action = Integer.parseInt(values[1]);
            } else if (action == -31) {
                String[] values = split(it.caption, "|");
                GameCanvas.storeSetting("FONT", values[0]);
                GameCanvas.savedFont = Integer.parseInt(values[0]);

                GameCanvas.saveData();
                action = Integer.parseInt(values[1]);
            } else if (action == -53) {
                MidletApp.paused = true;
                GameCanvas.saveData();
                action = Integer.parseInt(it.caption);
            } else if (action == -54) {
                MidletApp.paused = false;
                GameCanvas.saveData();
                action = Integer.parseInt(it.caption);
            } else if (action == -17) {

                action = -1;

            } else if (action == -14) {
                String url = expandTemplate(it.caption);

                try {
                    MidletApp.openUrl("tel:" + url);
                } catch (Exception e) {
                }

                action = -1;
            } else if (action == -12) {

                // Returns -12 to the caller. waiting then blocks state restore in layoutItems
                // until setItemText's countdown clears it.
                waiting = true;
                action = -12;
            } else if (action == -5) {
                String text = expandTemplate(it.caption);

                String[] values = split(text, "|");

                GameCanvas.savedPage = (Integer.parseInt(values[0]));
                GameCanvas.saveData();

                action = Integer.parseInt(values[1]);
            } else {

                // Restores the language and font from construction time and continues as -7. No
                // later branch matches -7, so -7 is returned.
                if (action == -33) {
                    GameCanvas.language = defaultLang;
                    GameCanvas.fontId = defaultFont;
                    action = -7;
                }

                if (action == -35) {
                    MidletApp.loader.applyRules(it.caption, it.params);
                    action = -1;
                } else if (action == -36) {
                    preferBack = true;

                    action = Integer.parseInt(it.caption);
                } else if (action == -37) {
                    String[] vals = split(it.caption, "|");
                    GameCanvas.newsCategoryId = Integer.parseInt(vals[0]);
                    action = Integer.parseInt(vals[1]);
                } else if (action == -38) {
                    String[] vals = split(it.caption, "|");

                    GameCanvas.newsItemId = Integer.parseInt(vals[0]);
                    action = Integer.parseInt(vals[1]);
                } else if (action == -39) {
                    GameCanvas.downloadNews(this, it);
                    action = -1;
                } else if (action == -46) {

                    if (GameCanvas.returnFromMap) {
                        action = -1;
                    } else if (GameCanvas.mapItem != null) {
                        GameCanvas.savedX[GameCanvas.mapItem.mapIndex] = GameCanvas.mapItem.scrollX;
                        GameCanvas.savedY[GameCanvas.mapItem.mapIndex] = GameCanvas.mapItem.scrollY;

                        int poi = GameCanvas.selectedPoi[GameCanvas.mapItem.mapIndex];

                        GameCanvas.savedName[GameCanvas.mapItem.mapIndex] = GameCanvas.poiKinds[poi];

                        wentBack = true;

                        action = GameCanvas.returnPageId[GameCanvas.mapItem.mapIndex];

                    } else {
                        action = -1;
                    }

                } else if (action == -45) {

                    // Field layout: 0 page, 1 slot, 2-5 geographic flag, x, y and icon of the
                    // selection, 6 map page, 7 comma list, 8 "N" for goto, 9 clear selection on
                    // leave, 10 discard track on leave, 11-13 geographic flag, x and y of the centre.
                    // A "-" skips a group. Fields 0 to 10 are always read, and 12 to 13 are read
                    // when 11 is not "-".
                    String[] vals = split(it.caption, "|");

                    // Example: "12|3|y|100|200|5|40|food,fuel|N|Y|N|-" goes to page 12 for slot 3.
                    // It sets a geographic selection at 100, 200 with icon 5, map page 40,
                    // categories food and fuel, and pendingGoto. The selection is cleared on
                    // leave, the track is kept, and the centre is unchanged. Fewer than twelve
                    // fields throw out of this method.
                    int index = Integer.parseInt(vals[1]);

                    if (!vals[2].equals("-")) {

                        GameCanvas.selectionX[index] = Integer.parseInt(vals[3]);
                        GameCanvas.selectionY[index] = Integer.parseInt(vals[4]);
                        GameCanvas.selectionGeographic[index] = vals[2].equals("y");
                        GameCanvas.selectionIcon[index] = Integer.parseInt(vals[5]);

                    }

                    if (!vals[6].equals("-")) {
                        GameCanvas.mapPageIds[index] = Integer.parseInt(vals[6]);
                    }

                    if (!vals[7].equals("-")) {
                        GameCanvas.poiCategories[index] = split(vals[7], ",");

                    }

                    if (vals[8].toUpperCase().equals("N")) {
                        GameCanvas.pendingGoto = true;
                    }

                    if (vals[9].toUpperCase().equals("Y")) {
                        GameCanvas.clearSelectionOnLeave[index] = true;
                    } else {
                        GameCanvas.clearSelectionOnLeave[index] = false;
                    }

                    if (vals[10].toUpperCase().equals("Y")) {
                        GameCanvas.discardTrackOnLeave[index] = true;
                    } else {
                        GameCanvas.discardTrackOnLeave[index] = false;
                    }

                    if (!vals[11].equals("-")) {
                        centerGeographic = vals[11].toLowerCase().equals("y");
                        centerX = Integer.parseInt(vals[12]);
                        centerY = Integer.parseInt(vals[13]);
                    }

                    action = Integer.parseInt(vals[0]);
                } else if (action == -48) {

                    MidletApp.showNavigationDialog(it.caption);

                    action = -1;
                } else if (action == -52) {
                    MidletApp.shareText(it.caption);
                    action = -1;
                } else if (action == -49) {
                    MidletApp.loader.showMenu(it.caption);
                    action = -1;
                } else if (action == -47) {
                    // The caption is "filter|page". The filter is stored in upper case, and
                    // pendingReturn is set before going to page.
                    GameCanvas.pendingReturn = true;
                    String[] vals = split(it.caption, "|");

                    GameCanvas.filterKind = vals[0].toUpperCase();

                    action = Integer.parseInt(vals[1]);
                } else if (action == -51) {
                    MidletApp.playAudio(it.caption);
                    action = -1;
                } else if (action == -98) {
                    System.out.println("FAST CLICK");
                    if (it.overlay == 1) {

                        String number = stripSpaces(it.text.trim().toLowerCase());

                        try {
                            MidletApp.openUrl("tel:" + number);
                        } catch (Exception e) {
                        }
                    }

                    if (it.overlay == 3) {

                        String email = stripSpaces(it.text.trim().toLowerCase());

                        try {
                            MidletApp.openUrl("mailto:" + email);
                        } catch (Exception e) {
                        }
                    }

                    if (it.overlay == 2) {
                        String link = it.text.trim();
                        if (!link.toLowerCase().startsWith("http://") && !link.toLowerCase().startsWith("https://")) {
                            link = "http://" + link;
                        }

                        try {
                            MidletApp.openUrl(link);
                        } catch (Exception e) {
                        }
                    }

                    action = -1;
                } else if (hidden) {
                    GameCanvas.pageCache.put("" + stateSlot, this);
                }
            }
        }

        return action;
    }

    /**
     * Gives the map item the full height minus the bottom bar band, and asks for a relayout on the
     * next paint.
     */
    public final void updateMapPosition() {
        if (isMapScreen && mapItem != null) {

            int barHeight = Math.max(headerItem.getBottom(), footerItem.getBottom());

            mapItem.height = height - barHeight;

            needLayout = true;

        }
    }

    /**
     * Keeps the largest size reported for each index.
     */
    public final void recordSize(int sz, int index) {
        if (sz > itemHeights[index]) {
            itemHeights[index] = sz;
        }
    }

    /**
     * Runs the focused item's focusScript with the FOCUS setting set to focusValue. A result other
     * than -1 navigates there and records that row as lastFocus.
     */
    public final void focusItem(String focusValue) {

        if (focusIndex != -1) {

            Enumeration e = items.elements();
            while (e.hasMoreElements()) {
                MenuItem it = (MenuItem) e.nextElement();

                if (it.lastIndex == focusIndex) {

                    if (it.focusScript != null) {

                        GameCanvas.storeSetting("FOCUS", focusValue);
                        int action = GameCanvas.findItemIndex(it.focusScript, this, it);

                        if (action != -1) {
                            MidletApp.loader.navigate(action);
                            lastFocus = focusIndex;
                            return;
                        }

                    }

                }
            }

        }

    }

    /**
     * Returns -2 for a tap on footerItem, -3 for a tap on headerItem, the result of activation for
     * a body item, and -1 otherwise. colY is the top of the bottom band, and both bar items are
     * positioned relative to it.
     */
    public final int handlePointer(int mx, int my) {
        int colY = height - Math.max(headerItem.getBottom(), footerItem.getBottom());

        if (footerItem.visible && mx >= footerItem.posX + footerItem.anchorOffset && my >= footerItem.posY + colY && mx <= footerItem.posX + footerItem.anchorOffset + footerItem.width && my <= colY + footerItem.posY + footerItem.height) {

            flashItem(footerItem);

            return -2;
        } else if (headerItem.visible && mx >= headerItem.posX + headerItem.anchorOffset && my >= headerItem.posY + colY && mx <= headerItem.posX + headerItem.anchorOffset + headerItem.width && my <= colY + headerItem.posY + headerItem.height) {
            flashItem(headerItem);

            headerItemScale = headerItem.kind;

            return -3;
        } else {
            Enumeration j;
            // The body is hit-tested only inside the content view. Rows are walked with the same
            // centered-row accounting that paint and layoutItems use, so that drawY matches what
            // is on screen.
            if (mx > 0 && mx <= viewWidth && my > viewY && my < viewY + viewHeight) {

                MenuItem it;
                int drawY = viewY;

                int centered = 0;

                j = items.elements();
                while (j.hasMoreElements()) {
                    it = (MenuItem) j.nextElement();

                    if (it.visible) {
                        int posx = it.posX + it.anchorOffset;

                        if (mx >= posx && my >= it.posY + drawY - scrollPos && mx <= posx + it.width && my <= it.posY + drawY - scrollPos + it.height) {
                            // A -17 item needs two taps: the first moves focus to it and the
                            // second activates it.
                            if (it.kind == -17) {
                                if (focusIndex == it.lastIndex) {
                                    return activateFocused();
                                } else {
                                    focusIndex = it.lastIndex;
                                    updateFocusListeners();
                                    return -1;
                                }
                            } else {

                                focusIndex = it.lastIndex;

                                // Briefly draws the focus highlight, pausing the calling thread
                                // for 250 ms. If a fling started meanwhile, the tap is not treated
                                // as activation.
                                if (!MidletApp.loader.flinging) {
                                    MenuItem.needsRedraw = true;
                                }
                                updateFocusListeners();
                                GameCanvas.flush();
                                try {
                                    Thread.sleep(250);
                                } catch (Exception e) {
                                }
                                MenuItem.needsRedraw = false;
                                if (MidletApp.loader.flinging) {
                                    return -1;
                                }
                                return activateFocused();

                            }
                        }
                    }

                    // Hidden items also advance drawY here, because this step runs for every item.
                    if (it.centered) {
                        centered = Math.max(it.getTop(), centered);
                    } else {
                        if (centered > 0) {
                            drawY = Math.max(it.getBottom(), centered) + drawY;
                            centered = 0;
                        } else {
                            drawY += it.getBottom();
                        }
                    }

                }

            }
        }
        return -1;
    }

    private int clampedScroll;

    private int visibleHeight;
    private int thumbOffset;
    private int trackLength;
    private int thumbLength;
    private int thumbStart;

    /**
     * Clamps scrollPos into clampedScroll and places the thumb using per-mille fixed point.
     * Example: track 196, thumb 49, contentSum 800, visibleHeight 200 and clampedScroll 300 give
     * 147*1000/600 = 245, then 245*300/1000 = 73. When no more than a view's worth of content is
     * left, the thumb sits at the end, at 147.
     */
    public final void clampScrollPosition() {

        clampedScroll = scrollPos;

        if (scrollPos < 0) {
            clampedScroll = 0;
        }

        if (scrollPos > contentHeight - viewHeight) {
            if (contentHeight > viewHeight) {
                clampedScroll = contentHeight - viewHeight;
            } else {
                clampedScroll = 0;
            }
        }

        thumbOffset = 0;

        // This branch runs only when contentSum exceeds visibleHeight, so the divisor is positive.
        if (contentSum - clampedScroll > visibleHeight) {
            thumbOffset = (trackLength - thumbLength) * 1000 / (contentSum - visibleHeight) * clampedScroll / 1000;
        } else {
            thumbOffset = (trackLength - thumbLength);
        }

        if (thumbOffset < 0) {
            thumbOffset = 0;
        }

        if (lastScroll != scrollPos) {
            flashTicks = 20;
            lastScroll = scrollPos;
        }

    }

    /**
     * Moves focus to the next row if that row's top is already inside the view; otherwise it
     * scrolls 10 pixels. It returns true only when focus moved.
     */
    public final boolean scrollDown() {
        boolean scroll = false;

        // A pending fling is cancelled. Its presence, like panning, makes the method re-clamp
        // around the focused row afterwards.
        boolean isMap = MidletApp.loader.flingVelocity != 0;

        MidletApp.loader.flingVelocity = 0;

        boolean focusChanged = false;

        // Rows whose item follows a centered item share a row with it, so they are skipped. If the
        // skip runs past the last row, focus stays where it is.
        if (lastSelectable != -1 && focusIndex < lastSelectable) {

            int nextIndex = focusIndex + 1;

            int nItem = itemIndexes[nextIndex];

            if (((MenuItem) items.elementAt(nItem)).selected) {

                // skip following items that share a row with a previous one
                nextIndex++;
                while (true) {
                    if (nextIndex >= itemIndexes.length) {
                        nextIndex = -1;
                        break;
                    }
                    if (!((MenuItem) items.elementAt(itemIndexes[nextIndex])).selected) {
                        break;
                    }
                    nextIndex++;
                }

                if (nextIndex == -1) {
                    nextIndex = focusIndex;
                }

                if (nextIndex >= itemPositions.length) {

                    nextIndex = focusIndex;
                }

            }

            if (nextIndex >= itemPositions.length) {
                nextIndex = itemPositions.length - 1;
            }

            if (scrollPos + viewHeight > itemOffsets[nextIndex]) {
                focusIndex = nextIndex;
                focusChanged = true;
                scroll = true;
                if (focusIndex < 0) {
                    focusIndex = 0;
                }

                if (focusIndex >= itemPositions.length) {

                    return false;
                }

                clampScroll();
            } else {
                scrollPos += 10;
            }
        } else {
            scrollPos += 10;
        }

        if (isMap || MidletApp.loader.panning) {
            clampScroll();
        }

        MidletApp.loader.panning = false;

        // Keeps the bottom of the view from passing the end of the content; content shorter than
        // the view always scrolls to 0.
        if (contentHeight > viewHeight) {

            if (scrollPos + viewHeight > contentHeight) {
                scrollPos = contentHeight - viewHeight;
            }

        } else {
            scrollPos = 0;
        }

        clampScrollPosition();

        if (focusChanged) {
            updateFocusListeners();
        }

        return scroll;
    }

    /**
     * Moves focus sideways within a row, to the previous list item. This happens only when both
     * the current item and that item are centered or follow a centered item, and the previous item
     * is visible.
     */
    public final void focusPrevious() {
        if (focusIndex >= 0 && focusIndex < itemPositions.length) {
            int n = itemIndexes[focusIndex];
            MenuItem it = (MenuItem) items.elementAt(n);

            if (it.selected || it.centered) {
                n--;
                if (n >= 0) {
                    it = (MenuItem) items.elementAt(n);
                    if (it.lastIndex >= 0) {
                        if (it.selected || it.centered) {
                            focusIndex = it.lastIndex;
                            clampScroll();
                            updateFocusListeners();
                        }
                    }
                }
            }

        }

    }

    /**
     * The same as focusPrevious, toward the next list item.
     */
    public final void focusNext() {
        if (focusIndex >= 0 && focusIndex < itemPositions.length) {
            int n = itemIndexes[focusIndex];
            MenuItem it = (MenuItem) items.elementAt(n);

            if (it.selected || it.centered) {
                n++;
                if (n < items.size()) {
                    it = (MenuItem) items.elementAt(n);
                    if (it.lastIndex >= 0) {
                        if (it.selected || it.centered) {
                            focusIndex = it.lastIndex;
                            clampScroll();
                            updateFocusListeners();
                        }
                    }
                }
            }

        }

    }

    /**
     * Scrolls 10 pixels up when focus is at or above the first selectable row; otherwise it tries
     * the row above, starting from specIndex when specIndex is 0 or more. A candidate that follows
     * a centered item is moved back to the start of its row. If the start row itself follows a
     * centered item, the loop repeats from the candidate, so focus lands on the row above the
     * shared row. Focus moves only if the candidate is at least partly visible.
     */
    public final boolean scrollUp(int specIndex) {

        boolean isMap;
        boolean scroll;
        boolean focusChanged;

        while (true) {
            if (focusIndex >= itemPositions.length) {

                scrollPos = 0;
                focusIndex = 0;
            }

            isMap = MidletApp.loader.flingVelocity != 0;

            MidletApp.loader.flingVelocity = 0;

            if (firstSelectable == -1 || focusIndex <= firstSelectable) {
                scrollPos -= 10;
                focusChanged = false;
                scroll = false;
                break;
            }

            MenuItem it;

            int nextIndex = focusIndex - 1;

            if (specIndex >= 0) {
                nextIndex = specIndex - 1;
            }

            if (nextIndex < 0) {
                nextIndex = 0;

            }

            int nItem = itemIndexes[nextIndex];

            it = (MenuItem) items.elementAt(nItem);

            if (it.selected) {
                // look backwards for the first item that starts a row
                int zz = nextIndex - 1;
                while (true) {
                    if (zz < 0) {
                        zz = -1;
                        break;
                    }
                    if (!((MenuItem) items.elementAt(itemIndexes[zz])).selected) {
                        break;
                    }
                    zz--;
                }

                if (zz != -1) {
                    nextIndex = zz;
                }

                if (nextIndex == -1) {
                    nextIndex = 0;
                }

            }

            if (specIndex < 0) {
                specIndex = focusIndex;
            }

            MenuItem p = (MenuItem) items.elementAt(itemIndexes[specIndex]);

            if (p.selected) {
                specIndex = nextIndex;
                continue;
            }

            if (scrollPos < itemOffsets[nextIndex] + itemSizes[nextIndex]) {
                focusIndex = nextIndex;

                if (focusIndex < 0) {
                    focusIndex = 0;

                    return false;
                }

                if (focusIndex >= itemPositions.length) {

                    return false;
                }

                clampScroll();

                focusChanged = true;
                scroll = true;

            } else {
                scrollPos -= 10;
                focusChanged = false;
                scroll = false;
            }
            break;
        }

        if (scrollPos < 0) {
            scrollPos = 0;
        }

        if (isMap || MidletApp.loader.panning) {
            clampScroll();
        }

        MidletApp.loader.panning = false;

        clampScrollPosition();

        if (focusChanged) {
            updateFocusListeners();
        }

        return scroll;

    }

    private int contentSum;

    /**
     * Example: height 320, header 40 and footer 30 give viewHeight 250, track 246, minimum thumb
     * 24 and thumbStart 42. Content of 1000 gives a thumb of 250*1000/1000*246/1000 = 61; content
     * shorter than the view gets the full track. scrollPos and lastScroll are reset, so the bar
     * flashes.
     */
    public final void initScroll() {
        viewX = 0;
        viewY = headerHeight;
        viewWidth = width;
        viewHeight = height - headerHeight - footerHeight;
        scrollPos = 0;
        visibleHeight = viewHeight;
        contentSum = contentHeight;
        trackLength = viewHeight - 4;
        int minStep = trackLength / 10;
        thumbStart = viewY + 2;
        thumbLength = 0;

        if (contentSum < visibleHeight) {
            thumbLength = trackLength;
        } else {
            thumbLength = visibleHeight * 1000 / contentSum * trackLength / 1000;
        }

        if (thumbLength < minStep) {
            thumbLength = minStep;
        }

        lastScroll = -1;

        clampScrollPosition();
    }

    int viewX;
    public int viewY, viewWidth, viewHeight, contentHeight, scrollPos;

    /**
     * Runs the full layout in a set order. It clears the sizes, marks the item after each centered
     * item as selected, lays out items and bars, numbers the rows in layoutItems, and sets up
     * scrolling. It then runs each item's layoutScript, with "_SYS_NEWS" loading news once and
     * being cleared. Last come the background, the focus listeners and the final bar sizing.
     */
    public final void layoutAll(int w, int h) {

        drawStartMillis = System.currentTimeMillis();

        repaint = true;

        width = w;
        height = h;

        for (int z = 0; z < itemHeights.length; z++) {
            itemHeights[z] = 0;
        }

        boolean selected = false;

        MenuItem it;
        Enumeration e = items.elements();
        while (e.hasMoreElements()) {

            // An item whose layout throws is skipped, and the remaining items are still laid out.
            try {
                it = (MenuItem) e.nextElement();
                it.maxLineWidth = -1;
                it.cachedText = "-1";
                // selected marks only the single item immediately after a centered item, as a
                // follower in the same row.
                if (selected) {
                    it.selected = true;
                    selected = false;
                } else {
                    it.selected = false;
                }

                if (it.centered) {
                    selected = true;
                }

                it.layout(w, this);
            } catch (Exception ev) {
            }
        }

        // flashItem does nothing for items with skipLayout set, so after this a tap on either bar
        // returns its code without the highlight pause.
        footerItem.skipLayout = true;
        headerItem.skipLayout = true;

        if ((getHeaderId() == -1) && !hasNews) {
            footerItem.skipLayout = true;
        }

        firstItem.layout(w, this);
        headerItem.layout(w, this);
        footerItem.layout(w, this);
        headerHeight = firstItem.getBottom();

        footerHeight = Math.max(headerItem.getBottom(), footerItem.getBottom());

        viewHeight = height - headerHeight - footerHeight;

        headerItem.widthPx = footerHeight - headerItem.marginTop - headerItem.marginBottom;

        footerItem.widthPx = footerHeight - footerItem.marginTop - footerItem.marginBottom;

        headerItem.widthAlign = 1;

        footerItem.widthAlign = 1;

        headerItem.layout(w, this);
        footerItem.layout(w, this);

        layoutItems();

        initScroll();

        e = items.elements();
        while (e.hasMoreElements()) {
            it = (MenuItem) e.nextElement();

            if (it.layoutScript != null) {
                if (it.layoutScript.equals("_SYS_NEWS")) {
                    it.layoutScript = null;

                    GameCanvas.loadNewsItems(this);
                } else {
                    GameCanvas.findItemIndex(it.layoutScript, this, it);
                }
            }

        }

        background.layout(viewWidth, viewHeight);

        updateFocusListeners();

        firstItem.layoutWithSizes(0, (int[]) null);
        headerItem.layoutWithSizes(0, (int[]) null);
        footerItem.layoutWithSizes(0, (int[]) null);

        updateMillis = System.currentTimeMillis() - drawStartMillis;

    }

    /**
     * Draws the item highlighted, flushes, waits 250 ms on the calling thread, then draws it
     * normally and flushes again.
     */
    public final void flashItem(MenuItem it) {
        if (!it.skipLayout) {
            it.forceRedraw = true;
            repaint = true;
            GameCanvas.flush();
            try {
                Thread.sleep(250);
            } catch (Exception e) {
            }
            MenuItem.needsRedraw = false;
            it.forceRedraw = false;
            repaint = true;
            GameCanvas.flush();
        }
    }

    /**
     * Once the screen is drawn without an offset, activates each hasAltFlag item a single time as
     * a background action and ignores the results. It then fires the timer script whenever the
     * interval has elapsed and navigates if the script returns a page.
     */
    public final void tick() {

        if (offsetX == 0 && offsetY == 0) {
            if (!backgroundDrawn) {
                MenuItem it;
                Enumeration e = items.elements();
                while (e.hasMoreElements()) {
                    it = (MenuItem) e.nextElement();

                    if (it.hasAltFlag) {
                        activateItem(it, true);
                    }
                }
                backgroundDrawn = true;
            }
        }

        if (timerInterval != 0 && timerAction != null) {
            long now = System.currentTimeMillis();

            if (timerStart == -1) {
                timerStart = now;
            }

            if (now - timerStart >= timerInterval) {
                timerStart = now;

                int res = GameCanvas.findItemIndex(timerAction, this, null);
                if (res != -1) {
                    MidletApp.loader.navigate(res);
                }

            }
        }

    }

    /**
     * Puts text into the focused item and schedules a relayout. It starts a 15-paint countdown,
     * after which paint clears waiting and saves state.
     */
    public final void setItemText(String text) {

        if (focusIndex != -1) {
            Enumeration e = items.elements();
            while (e.hasMoreElements()) {
                MenuItem it = (MenuItem) e.nextElement();

                if (it.lastIndex == focusIndex) {

                    it.text = text;
                    it.refresh();
                    repaint = true;
                    needLayout = true;
                    updateFocusListeners();
                }

            }
        }

        closeTicks = 15;
        closing = true;
    }

    /**
     * Every exception is swallowed, so a failing frame is left partly drawn. Since repaint is set
     * true on entry, the bars are drawn both before and after the body on each paint.
     */
    public final void paint(Painter g) {
        try {

            MenuItem it;
            Enumeration e;

            repaint = true;

            if (resetItems) {
                focusIndex = 0;
                resetItems = false;
            }

            // initScroll resets scrollPos, so the old value is kept aside, put back and clamped
            // again against the new content height.
            if (needLayout) {
                int tmpScroll = scrollPos;

                layoutItems();

                initScroll();

                scrollPos = tmpScroll;

                clampScrollPosition();

                if (contentHeight > viewHeight) {
                    if (scrollPos + viewHeight > contentHeight) {
                        scrollPos = contentHeight - viewHeight;
                    }
                } else {
                    scrollPos = 0;
                }

                clampScrollPosition();

                needLayout = false;

                if (pendingFocus != -1) {
                    scrollPos = pendingFocus;
                }
                if (pendingIndex != -1) {
                    focusIndex = pendingIndex;

                }

                pendingFocus = -1;
                pendingIndex = -1;

                updateMapPosition();

                refreshTicks = 3;
            } else if (refreshTicks > 0) {
                refreshTicks--;
                clampScrollPosition();
            }

            // Guards against a focus index left beyond the new row count.
            if (focusIndex >= itemPositions.length) {
                scrollPos = 0;
                focusIndex = 0;
            }

            if (repaint) {

                Painter.setClipRect(0, 0, width, height);

                firstItem.draw(g, 0, false, this, false);

                Painter.setClipRect(0, 0, width, height);

                headerItem.draw(g, height - headerItem.getBottom(), false, this, false);

                Painter.setClipRect(0, 0, width, height);

                footerItem.draw(g, height - footerItem.getBottom(), false, this, false);
                repaint = false;
            }

            Painter.setClipRect(viewX, viewY, viewWidth, viewHeight);

            g.setColor(backgroundColor);

            g.fillRect(0, 0, width, height);

            if (!isMapScreen) {
                background.draw(g, viewX, viewY, 1, false);
            }

            if (offsetX != 0 || offsetY != 0) {
                g.translate(offsetX, offsetY);
            }

            int drawY = viewY;
            int lastFocusY = 0;

            firstSelectable = 10000;
            lastSelectable = -1;

            e = items.elements();

            int index = 0;

            int centered = 0;
            int tmp;
            boolean skip;

            while (e.hasMoreElements()) {
                it = (MenuItem) e.nextElement();

                index++;

                if (it.visible) {

                    // A row is recorded only when its lastIndex fits the arrays sized in
                    // layoutItems.
                    tmp = 1;
                    if (itemPositions.length <= it.lastIndex) {
                        tmp = 0;
                    }
                    if (it.lastIndex < 0) {
                        tmp = 0;
                    }

                    if (tmp != 0) {

                        // Positions are offset by the static scrollX, not by scrollPos.
                        itemPositions[it.lastIndex] = drawY - scrollX;
                        itemOffsets[it.lastIndex] = lastFocusY - viewY;
                        itemIndexes[it.lastIndex] = index - 1;

                        if (it.centered) {
                            itemSizes[it.lastIndex] = it.getTop();
                        } else {
                            itemSizes[it.lastIndex] = it.getBottom();
                        }

                        // Rows that follow a centered item are left out of first/last selectable,
                        // so vertical moves land on row starts.
                        if (!it.selected) {

                            if (it.lastIndex < firstSelectable) {
                                firstSelectable = it.lastIndex;
                            }

                            if (it.lastIndex > lastSelectable) {
                                lastSelectable = it.lastIndex;
                            }

                        }
                    }

                }

                skip = false;

                // tmp estimates the height of the current item or row for culling; for row members
                // it is the item's full box.
                tmp = it.getBottom();

                if (it.isGroupHead) {
                    tmp = it.height + it.marginTop + it.marginBottom;
                }

                if (it.centered) {
                    tmp = it.height + it.marginTop + it.marginBottom;
                }

                if (centered > 0) {
                    tmp = Math.max(centered, it.getBottom());
                }

                // Once drawY passes the bottom of the view, drawY stops advancing, so every later
                // item also lands in this branch undrawn.
                if (drawY - scrollX > viewY + viewHeight) {
                    // below the visible area: nothing is drawn
                    lastFocusY = drawY;
                } else {

                    // An ordinary item entirely above the view is skipped, and drawY moves past
                    // it. Row members are not drawn either but still go through the row
                    // accounting, so the row's height stays right.
                    if (tmp + (drawY - scrollX) < viewY) {
                        if (it.centered || centered > 0) {
                            skip = true;
                        } else {
                            lastFocusY = drawY;
                            drawY += it.getBottom();
                            continue;
                        }
                    }

                    if (!skip) {
                        it.draw(g, drawY - scrollX, it.lastIndex == focusIndex, this, true);
                    }

                    if (it.centered) {
                        centered = Math.max(centered, it.getTop());
                    } else {

                        drawY = Math.max(it.getBottom(), centered) + drawY;
                        centered = 0;

                    }

                    lastFocusY = drawY;

                }

            }

            if (firstSelectable == 10000) {
                firstSelectable = -1;
            }

            if (offsetX != 0 || offsetY != 0) {
                g.translate(-offsetX, -offsetY);
            }

            Painter.setClipRect(viewX, viewY, viewWidth, viewHeight);

            if (!isMapScreen) {
                background.draw(g, viewX, viewY, 3, false);
            }

            if (flashTicks > 0) {

                // The scroll bar is drawn only when the thumb is shorter than the content, and it
                // fades as flashTicks counts down.
                if (thumbLength < contentSum && !isMapScreen) {
                    Painter.setClipRect(0, 0, width, height);

                    Painter.drawShadowBar(viewWidth - 7, thumbStart + thumbOffset, thumbLength, scrollBarColor, flashTicks);
                }

                flashTicks--;

            }

            Painter.setClipRect(0, 0, width, height);

            firstItem.draw(g, 0, false, this, false);

            Painter.setClipRect(0, 0, width, height);

            headerItem.draw(g, height - headerItem.getBottom(), false, this, false);

            Painter.setClipRect(0, 0, width, height);

            footerItem.draw(g, height - footerItem.getBottom(), false, this, false);

            if (MidletApp.loader.sizeChanged) {

                clampScroll();

                MidletApp.loader.sizeChanged = false;

            }

            // Completes the setItemText countdown: on the last tick, input waiting ends and the
            // item states are saved.
            if (closing && closeTicks > 0) {

                closeTicks--;

                if (closeTicks == 0) {
                    waiting = false;

                    closing = false;

                    saveState();
                }

            }
        } catch (Exception ex) {

        }

    }

    /**
     * Runs leaveScript for visible items and applies the map's leave settings. A -9998 X marks the
     * selection unset, and a -2 map page is stored when the track is to be discarded and discard
     * is false. It records whether the return went back to the map, then clears the shared map
     * state.
     */
    public final void leave(boolean discard) {

        MidletApp.clearCaches();

        MenuItem it;
        Enumeration e;

        e = items.elements();
        while (e.hasMoreElements()) {
            it = (MenuItem) e.nextElement();

            if (it.visible && it.leaveScript != null) {

                GameCanvas.findItemIndex(it.leaveScript, this, it);
            }
        }

        if (GameCanvas.mapItem != null) {
            if (GameCanvas.clearSelectionOnLeave[GameCanvas.mapItem.mapIndex]) {
                // -9998 marks the selection as unset.
                GameCanvas.selectionX[GameCanvas.mapItem.mapIndex] = -9998;
            }
            if (GameCanvas.discardTrackOnLeave[GameCanvas.mapItem.mapIndex] && !discard) {
                System.out.println("DISCARD TRACE");
                GameCanvas.mapPageIds[GameCanvas.mapItem.mapIndex] = -2;
            }
        }
        if (GameCanvas.mapItem != null) {
            wasPrevious = wentBack;
            System.out.println("WasPreviousMap: " + (wasPrevious ? "True" : "False"));
        }
        GameCanvas.clearMapState();

    }

    /**
     * The shared screen blob, loaded by the first constructor and reused by every later one.
     */
    public static byte[] precached = null;

    public static boolean resetItems = false;

    public static MenuItem mapItem = null;
    public static MenuItem mapTitleItem = null;

    /**
     * Static request for layoutItems to recompute the bars; layoutItems clears it after doing so.
     */
    public static boolean layoutDirty = false;

    /**
     * Set after an SMS is sent and cleared at the end of each constructor.
     */
    public static boolean busy = false;

    public static int scrollX = 0;

    /**
     * Map centre taken from action -45; it stays -1 until that action sets it.
     */
    public static int centerX = -1;
    public static int centerY = -1;

    public static boolean centerGeographic = false;

    /**
     * Read by the constructor to hide the header; set by action -36.
     */
    public static boolean preferBack = false;
    public static int randomValue = 0;
    public static boolean firstLoad = true;
    /**
     * Set in leave from wentBack, and read by the constructor to respread trailing centered items.
     */
    public static boolean wasPrevious = false;
    /**
     * The item whose SMS action was started last.
     */
    public static MenuItem pendingItem = null;

    /**
     * Activates the first visible item whose lastIndex equals focusIndex, or returns -1 when there
     * is none.
     */
    public final int activateFocused() {

        if (focusIndex != -1) {

            Enumeration e = items.elements();
            while (e.hasMoreElements()) {
                MenuItem it = (MenuItem) e.nextElement();

                if (it.visible && it.lastIndex == focusIndex) {

                    return activateItem(it, false);

                }
            }

        }

        return -1;

    }

    /**
     * Returns the first item whose lastIndex equals focusIndex, visible or not, or null.
     */
    public final MenuItem linkTarget() {

        if (focusIndex != -1) {

            Enumeration e = items.elements();
            while (e.hasMoreElements()) {
                MenuItem it = (MenuItem) e.nextElement();

                if (it.lastIndex == focusIndex) {
                    return it;
                }
            }

        }

        return null;
    }

    /**
     * Only sets a flag; the next paint does the layout and keeps the scroll position.
     */
    public final void relayout() {
        needLayout = true;
    }

    /**
     * Runs the old focused item's focusScript with FOCUS set to "FALSE", then the new one's with
     * "TRUE". If the first script returns a page, the method navigates there and the second script
     * is not run. lastFocus is updated on every path. With focusIndex -1, neither item is found.
     */
    public final void updateFocusListeners() {

        MenuItem prev = null, cur = null;

        if (focusIndex != -1) {

            Enumeration e = items.elements();
            while (e.hasMoreElements()) {
                MenuItem it = (MenuItem) e.nextElement();

                if (it.visible) {
                    if (it.lastIndex == lastFocus) {
                        prev = it;
                    }
                    if (it.lastIndex == focusIndex) {
                        cur = it;
                    }
                }
            }

        }

        if (prev != null && prev.focusScript != null) {

            GameCanvas.storeSetting("FOCUS", "FALSE");
            int action = GameCanvas.findItemIndex(prev.focusScript, this, prev);

            if (action != -1) {
                MidletApp.loader.navigate(action);

                lastFocus = focusIndex;

                return;
            }

        }

        if (cur != null && cur.focusScript != null) {

            GameCanvas.storeSetting("FOCUS", "TRUE");
            int action = GameCanvas.findItemIndex(cur.focusScript, this, cur);

            if (action != -1) {
                MidletApp.loader.navigate(action);
                lastFocus = focusIndex;
                return;
            }

        }

        lastFocus = focusIndex;

    }

    /**
     * Returns headerItemKind while footerItem is visible or lastVisible is set, and -1 otherwise.
     */
    public final int getHeaderId() {

        if (footerItem.visible || footerItem.lastVisible) {
            return headerItemKind;
        }
        return -1;

    }

    /**
     * Returns headerItem.kind while headerItem is visible, and -1 otherwise.
     */
    public final int getFooterId() {

        if (headerItem.visible) {
            return headerItem.kind;
        }
        return -1;

    }

    /**
     * Returns the footer kind read from the blob.
     */
    public final int getFooterY() {

        return footerItemKind;

    }

}
