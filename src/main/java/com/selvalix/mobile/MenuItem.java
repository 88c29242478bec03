/*
 * Builds, lays out and draws one item of a Screen: a block of wrapped, styled text with an
 * optional background sprite, vector frame and sub-caption, and for kind -17 a scrollable,
 * zoomable map view. An item comes from a resource stream or is built in code. Its header names a
 * style record, which readData takes from Screen.precached at dataPos. checkConditions decides
 * from language, device, GPS, time and random rules whether the item is used at all. layout
 * measures the text into per-line arrays and computes position and size, draw paints from those
 * arrays, and getTop/getBottom report the vertical space used. Items must be laid out in screen
 * order, because open-group state and tile images live in static fields shared by every item.
 */
package com.selvalix.mobile;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import unnamed.FontSpec;
import unnamed.Painter;
import unnamed.Image;

public final class MenuItem {
    /**
     * Group open during layout: set by an item tagged "OB", cleared by one tagged "CB"; items laid
     * out in between are indented by its margins and padding and add their heights to groupOffset.
     */
    public static MenuItem parentGroup = null;
    /**
     * Running height of the children laid out so far inside parentGroup; the closing item turns it
     * into the group's height.
     */
    public static int groupOffset = 0;
    /**
     * Tallest outer height among consecutive centered children of a group; they share one row, so
     * it is added to groupOffset only when the next non-centered child arrives.
     */
    public static int groupPendingHeight = 0;
    /**
     * Shared switch for the selected look: draw uses highlight colours and the +20/+40 sprite
     * variants only when both its selected argument and this flag are true. An item with
     * forceRedraw sets it on entry to draw and clears it at the end.
     */
    public static boolean needsRedraw = false;
    /**
     * Makes loadTiles run its loading loop once; it is set before the loop, so images that fail
     * are not retried.
     */
    private static boolean tilesLoaded = false;
    /**
     * Inline tile images picked by the tile character of a text tag, indexed by tile number minus
     * one; the width and height tables hold each image's size plus 3 and 4 pixels of spacing,
     * stored as bytes.
     */
    private static Image[] tileImages = new Image[11];
    private static byte[] tileWidths = new byte[11];
    private static byte[] tileHeights = new byte[11];
    /**
     * Text colour used when the item is drawn selected.
     */
    public int highlightColor;
    public short minHeight;
    public int posX;
    public int width;
    public int posY;
    public int height;
    public FontSpec font;
    public int marginLeft;
    public int marginRight;
    public int marginTop;
    public int marginBottom;
    public int padLeft;
    public int padRight;
    public int padTop;
    public int padBottom;
    /**
     * Height of the text block: the font height scaled by fontSize after setStyle, then the sum of
     * line heights (at least minHeight) after layout.
     */
    int contentHeight;
    public boolean selected = false;
    public int yOffset = 0;
    public int xOffset = 0;
    public boolean forceRedraw = false;
    public int textColor = -1;
    public int altTextColor = -1;
    /**
     * Normal text colour used by draw; highlightColor replaces it when drawn selected, and tag
     * colours that are not positive fall back to it.
     */
    public int backColor = 0;
    public byte alignment = 0;
    public byte layoutMode = 0;
    boolean initialized = false;
    public boolean visible = false;
    public int kind = 0;
    public String caption = null;
    public String params = null;
    public int borderColor = 0;
    public int pressedColor = 0;
    public int fillColor = 0;
    public int frameColor = 0;
    public boolean hasFill = false;
    public boolean hasFrame = false;
    public boolean hasBorder = false;
    public boolean hasPressed = false;
    public boolean centered = false;
    public int lastIndex = -2;
    /**
     * Percentage of the available width given to the item: with 50 the width used by layout is
     * halved.
     */
    byte scale = 100;
    /**
     * Horizontal start as a percentage of the available width; -2 instead places the item after
     * the screen's lastItemEnd.
     */
    byte anchor = 0;
    public boolean skipLayout = false;
    boolean singleLine = false;
    public boolean wasVisible = false;
    public String title = null;
    public String activateScript = null;
    String layoutScript = null;
    public String focusScript = null;
    String leaveScript = null;
    public byte variant = 0;
    public byte actionId = -1;
    public int minWidth = 0;
    public int maxWidth = -1;
    public int widthPx = 0;
    public int maxHeight = -1;
    public int widthPercent = 0;
    public byte widthAlign = 1;
    public boolean isToggle = false;
    public boolean enabled = false;
    public boolean locked = false;
    public Screen screen = null;
    public MapLayer sprite = null;
    public boolean hasFocusImage = false;
    public boolean hasHoverImage = false;
    public boolean hasPressImage = false;
    public boolean hasSelectImage = false;
    public int focusImage = 0;
    public int hoverImage = 0;
    public int pressImage = 0;
    public int selectImage = 0;
    public byte pressSplit = 0;
    public byte selectSplit = 0;
    public int iconStyle = 0;
    public int viewWidth = 0;
    public int viewHeight = 0;
    public int designWidth = 0;
    public int designHeight = 0;
    public int scrollX = 0;
    public int scrollY = 0;
    public boolean dismissible = false;
    public byte fontScale = 0;
    /**
     * Vertical offset passed to the last draw call; -1 until the item is drawn.
     */
    public int drawOffset = -1;
    public String subText = null;
    /**
     * Gap after the sub-caption; in the style record its top bit selects right alignment (see
     * readData).
     */
    public int subTextPad = 10;
    public int subTextWidth = 0;
    public int subColor = 0;
    public int subSelectedColor = 0;
    public int subAlign = 0;
    public int textYOffset = 0;

    /**
     * Layout cache: layout re-measures text only when the text reference, font object or text
     * width differs from these, or layoutValid is false.
     */
    public int cachedWidth = -1;
    public String cachedText = "";
    public FontSpec cachedFont = null;
    public boolean layoutValid = false;
    public int maxLineWidth = -1;
    private int textX = 0;
    private int textY = 0;
    int extraTop = 0;
    int fontHeight = 0;
    int anchorOffset = 0;
    /**
     * Vector drawing commands, five ints each (op and colour, x, y, w, h); see drawFrame.
     */
    public int[] frameOps = null;
    byte kindCode = 1;
    String imageName = null;
    boolean hasAltFlag = false;
    public int mapIndex = -1;
    public int cursorX = 0;
    public int cursorY = 0;
    public boolean hasHoverState = false;
    public int overlapHeight = 0;
    public boolean lastVisible = false;
    public int scalePercent = 100;
    int spareI = 0;
    boolean noBackground = false;
    public int fontSize = 12;
    public boolean isGroupHead = false;
    public boolean isGroupTail = false;
    public int groupY = 0;
    public int iconCols = -1;
    public int iconW = 0;
    public int iconH = 0;
    /**
     * Scroll position waiting to be applied to the sprite at the next draw; -9999 means nothing is
     * pending.
     */
    public int pendingX = -9999;
    public int pendingY = -9999;
    public byte overlay = 0;
    public int dataPos = -1;
    public boolean requiresImage = false;
    public long lastUpdate = 0L;
    public int targetLongitude = 0;
    public int targetLatitude = 0;
    private int lastDistance = -7;
    private String distanceText = "-";
    int scrollDrawX = 0;
    int scrollDrawY = 0;
    int lastLineWidth = -1;
    public int overrideW = 0;
    public int overrideH = 0;
    public boolean overrideSize = false;
    /**
     * Makes the external map launch in layout happen once per item.
     */
    boolean mapOpened = false;
    /**
     * Padding is scaled by fontScale only on the first layout; map parameters are parsed and the
     * view centred only while needsCenter is set.
     */
    boolean needsScaling = true;
    boolean needsCenter = true;

    /**
     * Temporary lists built while wrapping text and dropped by layout once the per-line arrays are
     * filled. segIndexes holds, per tag, the line it starts on, or the negative of that line for a
     * font reset. segCodes, segFonts and segColors hold the tag's colour, font and tile number.
     */
    Vector lineStarts = null;
    Vector lineEnds = null;
    Vector segIndexes = null;
    Vector segCodes = null;
    Vector segFonts = null;
    Vector segColors = null;
    /**
     * Width still free on the line being filled; equal to the full width right after a segment
     * starts, which makes wrapLine open a new line.
     */
    int curLineWidth = 0;
    int lineIndex = -1;
    int lineCount = 0;
    char[] textChars = null;
    /**
     * Per-line results of layout, indexed by line: character range in textChars (-1 for an empty
     * line), measured width, colour override (-1 none), height, tile number plus one (0 none),
     * font, and whether the start font is restored on that line.
     */
    int[] lineStartPos = null;
    int[] lineEndPos = null;
    int[] lineWidths = null;
    int[] lineColors = null;
    byte[] lineHeights = null;
    byte[] lineInsets = null;
    FontSpec[] lineFonts = null;
    boolean[] lineNewFont = null;
    /**
     * False when checkConditions rejects the item or a required image could not be loaded.
     */
    boolean valid = true;
    /**
     * Tile number of the segment being wrapped: 1 or more when its tag named a tile, otherwise -1
     * or 0.
     */
    private int fontIndex = -1;
    /**
     * Original "^" text before truncation and the screen width it was truncated for; when that
     * width changes, layout truncates again from the original.
     */
    private String cachedSrc = null;
    private int cachedLang = -1;
    public String text;
    public int layoutType;
    public int layoutFlags;

    /**
     * Left-pads a number to two characters: 7 gives "07" and 12 stays "12"; 123 and -5 are
     * returned unchanged because they already have two or more characters.
     */
    public static String padTwo(int value) {
        String s = String.valueOf(value);
        return s.length() < 2 ? "0" + value : s;
    }

    /**
     * Plain item with the default font (type 0, no style flags). No resource data is read, so the
     * sprite is an empty layer.
     */
    public MenuItem(Screen screen, String name, String text) {
        this.title = name;
        this.text = text;
        this.screen = screen;
        this.sprite = new MapLayer(screen);
        this.backColor = 0;
        this.layoutType = 0;
        this.layoutFlags = 0;
        this.setStyle(0, 0);
        this.initialized = true;
    }

    /**
     * Creates an item that reuses the style record of refFrom (same dataPos) with its own caption
     * and text, lays it out against its screen and inserts it into screen.items before
     * insertBefore. Errors while reading the style are swallowed, leaving the defaults from the
     * plain constructor. If insertBefore is not in the list, the item is laid out but not added.
     */
    public MenuItem(Screen screen, String caption, String text, MenuItem refFrom, MenuItem insertBefore) {
        this(screen, caption, text);
        this.dataPos = refFrom.dataPos;
        this.skipLayout = false;
        try {
            this.readData();
        }
        catch (Exception e) {
        }
        // The layout script taken from the shared record is dropped for this item.
        this.layoutScript = null;
        this.refresh();
        Enumeration it = screen.items.elements();
        int idx = 0;
        int insertIdx = -1;
        while (it.hasMoreElements()) {
            // Keeps the index of the last element identical to insertBefore, so with duplicates
            // the last occurrence wins.
            insertIdx = insertBefore == (MenuItem)it.nextElement() ? idx : insertIdx;
            ++idx;
        }
        if (insertIdx != -1) {
            screen.items.insertElementAt(this, insertIdx);
        }
    }

    /**
     * Reads an item header. A 16-bit flag word comes first, and each set bit adds one field in
     * fixed order: bit 0 string-table id, 1 kind, 2 title, 3 caption, 4 params, 5 text, 7
     * sub-caption, 8 condition string. Bit 6 only hides the item. A kind code byte and the dataPos
     * of the style record follow. A null text becomes "". The style record is read only when
     * checkConditions accepts the condition string; rejected items keep valid false and default
     * styling.
     */
    public MenuItem(DataInputStream dataInput, Screen screen) throws IOException {
        this.screen = screen;
        short itemFlags0 = dataInput.readShort();
        byte tableId = -1;
        if ((itemFlags0 & 1) == 1) {
            tableId = dataInput.readByte();
        }
        if ((itemFlags0 & 2) == 2) {
            this.kind = dataInput.readShort();
        }
        if ((itemFlags0 & 4) == 4) {
            this.title = GameCanvas.readString(dataInput);
        }
        if ((itemFlags0 & 8) == 8) {
            this.caption = GameCanvas.readString(dataInput);
        }
        if ((itemFlags0 & 0x10) == 16) {
            this.params = GameCanvas.readString(dataInput);
        }
        if ((itemFlags0 & 0x20) == 32) {
            this.text = GameCanvas.readString(dataInput);
        }
        if ((itemFlags0 & 0x40) == 64) {
            this.skipLayout = true;
        }
        if ((itemFlags0 & 0x80) == 128) {
            this.subText = GameCanvas.readString(dataInput);
        }
        if ((itemFlags0 & 0x100) == 256) {
            this.imageName = GameCanvas.readString(dataInput);
        }
        if (this.text == null) {
            this.text = "";
        }
        // With a table id, Screen.replaceAll puts GameCanvas.stringTable[tableId] into the text
        // wherever the "\\$" pattern matches.
        if (tableId != -1) {
            this.text = Screen.replaceAll(this.text, "\\$", GameCanvas.stringTable[tableId]);
        }
        this.kindCode = dataInput.readByte();
        this.dataPos = dataInput.readInt();
        // Kind codes 3 and 4 are passed as the has2d case for the "t:" condition.
        this.valid = MenuItem.checkConditions(this.imageName, this.kindCode == 3 || this.kindCode == 4);
        if (this.valid) {
            this.readData();
            if (this.kind == -17) {
                this.sprite.zoomEnabled = true;
            }
            // The non-short-circuit & calls sprite.isLoaded even when requiresImage is false; an
            // item that needs an image but has none loaded is switched off.
            if (this.requiresImage & !this.sprite.isLoaded()) {
                System.out.println("WARNING: Switching off element - no image.");
                this.valid = false;
            }
        }
    }

    /**
     * Places one word span txtChars[lineStart..pos] onto the lines being built, with curLineWidth
     * as the width still free; pos is the space after the word or the segment's last character. A
     * span wider than maxWidth on its own is split. The loop finds the first prefix length i whose
     * width reaches curLineWidth, recursively places characters up to lineStart+i-2, then restarts
     * with the rest from lineStart+i-1. A span that fits may open a new line, then extends the
     * line's end to pos and takes its width off the free space.
     */
    private void wrapLine(char[] txtChars, int lineStart, int pos, int maxWidth) {
        retry : while (true) {
            String testStr = new String(txtChars, lineStart, pos - lineStart + 1);
            int testWidth = this.font.measureWidth(testStr);
            if (testWidth > maxWidth) {
                int length = testStr.length();
                for (int i = 0; i <= length; ++i) {
                    if (this.font.measureWidth(testStr.substring(0, i)) < this.curLineWidth) continue;
                    this.wrapLine(txtChars, lineStart, lineStart + i - 2, maxWidth);
                    this.curLineWidth = maxWidth;
                    lineStart = lineStart + i - 1;
                    continue retry;
                }
                // No prefix reached the free width, so nothing is placed.
                return;
            }
            // A new line opens when the free width still equals maxWidth (first word of a segment
            // or after a split) or when the span does not fit in what is left. Example: maxWidth
            // 100 with 30 free, a 40-pixel word opens a new line, leaving 60 free.
            if (this.curLineWidth == maxWidth || testWidth >= this.curLineWidth) {
                this.lineStarts.addElement(new Integer(lineStart));
                this.lineEnds.addElement(new Integer(pos));
                this.curLineWidth = maxWidth;
                ++this.lineIndex;
            }
            if (testWidth <= this.curLineWidth) {
                this.lineEnds.setElementAt(new Integer(pos), this.lineIndex);
                this.curLineWidth -= testWidth;
            }
            return;
        }
    }

    /**
     * Checks a comma-separated condition list against device and app state and returns true only
     * if no entry rejects it; null means no conditions. Each entry is "key:arg:arg", and keys not
     * listed here are ignored. "rg:min:max" has a side effect: it stores a random number in
     * Screen.randomValue, which later "ri" entries test, so "rg" has to come first. A malformed
     * number makes Integer.parseInt throw out of this method.
     */
    public static boolean checkConditions(String cond, boolean has2d) {
        boolean valid = true;
        if (cond != null) {
            String[] condParts = Screen.split(cond, ",");
            // Lower-cases the shared language value in place, so "l" and "nl" entries compare
            // without regard to case.
            GameCanvas.language = GameCanvas.language.toLowerCase();
            for (int c = 0; c < condParts.length; ++c) {
                // Single-digit shorthands are rewritten to their "l:" language and "t:" type forms
                // before the entry is split.
                if (condParts[c].equals("0")) {
                    condParts[c] = "l:cz";
                }
                if (condParts[c].equals("1")) {
                    condParts[c] = "l:sk";
                }
                if (condParts[c].equals("2")) {
                    condParts[c] = "l:en";
                }
                if (condParts[c].equals("3")) {
                    condParts[c] = "l:de";
                }
                if (condParts[c].equals("4")) {
                    condParts[c] = "l:pl";
                }
                if (condParts[c].equals("5")) {
                    condParts[c] = "l:ru";
                }
                if (condParts[c].equals("8")) {
                    condParts[c] = "t:touch";
                }
                if (condParts[c].equals("9")) {
                    condParts[c] = "t:classic";
                }
                String[] condItem = Screen.split(condParts[c].trim(), ":");
                // "l" accepts only if some listed code equals the language, and "nl" rejects if
                // some listed code does. With language "en", "l:de:en" passes and "nl:de:en"
                // rejects.
                if (condItem[0].equals("l") || condItem[0].equals("nl")) {
                    boolean langOk = false;
                    for (int i = 1; i < condItem.length; ++i) {
                        if (!condItem[i].toLowerCase().equals(GameCanvas.language)) continue;
                        langOk = true;
                    }
                    if (condItem[0].equals("l") && !langOk) {
                        valid = false;
                    }
                    if (condItem[0].equals("nl") && langOk) {
                        valid = false;
                    }
                }
                if (condItem[0].equals("ig") && (!GameCanvas.gpsAvailable || !MidletApp.isGpsAvailable())) {
                    valid = false;
                }
                if (condItem[0].equals("ng") && GameCanvas.gpsAvailable) {
                    valid = false;
                }
                if (condItem[0].equals("f") && !condItem[1].equals("" + GameCanvas.fontId)) {
                    valid = false;
                }
                if (condItem[0].equals("nf") && condItem[1].equals("" + GameCanvas.fontId)) {
                    valid = false;
                }
                // "w:min:max" and "h:min:max" are inclusive ranges on the screen size; "w:200:400"
                // rejects a screen 480 pixels wide.
                if (condItem[0].equals("w")) {
                    int minW = Integer.parseInt(condItem[1]);
                    int maxW = Integer.parseInt(condItem[2]);
                    if (GameCanvas.screenWidth < minW || GameCanvas.screenWidth > maxW) {
                        valid = false;
                    }
                }
                if (condItem[0].equals("h")) {
                    int minH = Integer.parseInt(condItem[1]);
                    int maxH = Integer.parseInt(condItem[2]);
                    if (GameCanvas.screenHeight < minH || GameCanvas.screenHeight > maxH) {
                        valid = false;
                    }
                }
                if (condItem[0].equals("gmon") && !MidletApp.paused) {
                    valid = false;
                }
                if (condItem[0].equals("gmoff") && MidletApp.paused) {
                    valid = false;
                }
                if (condItem[0].equals("t")) {
                    if (has2d) {
                        if (condItem[1].equals("classic")) {
                            valid = false;
                        }
                    } else if (condItem[1].equals("classic")) {
                        valid = false;
                    }
                }
                // "a:min:max" tests the number resolved from the "etime" tag against an inclusive
                // range.
                if (condItem[0].equals("a")) {
                    int minVal = Integer.parseInt(condItem[1]);
                    int maxVal = Integer.parseInt(condItem[2]);
                    int timeId = Integer.parseInt(GameCanvas.resolveTag("etime"));
                    if (minVal > timeId || maxVal < timeId) {
                        valid = false;
                    }
                }
                if (condItem[0].equals("rg")) {
                    // Example "rg:1:3": range 3, so Screen.randomValue becomes 1 plus the absolute
                    // value of nextInt modulo 3, one of 1 to 3.
                    int min = Integer.parseInt(condItem[1]);
                    int range = Integer.parseInt(condItem[2]) - min + 1;
                    Screen.randomValue = min + Math.abs(new Random().nextInt() % range);
                }
                if (condItem[0].equals("ri")) {
                    int min = Integer.parseInt(condItem[1]);
                    int max = Integer.parseInt(condItem[2]);
                    if (min > Screen.randomValue || max < Screen.randomValue) {
                        valid = false;
                    }
                }
                if (condItem[0].equals("_g_leftoff") && Screen.preferBack) {
                    valid = false;
                }
                if (condItem[0].equals("_g_nu") && (GameCanvas.newsCategoryId != -1 || GameCanvas.newsItemId != -1)) {
                    valid = false;
                }
                if (condItem[0].equals("_g_firstpage") && Screen.firstLoad) {
                    valid = false;
                }
                // "y:digits" lists allowed week days with Monday as 1 and Sunday as 7. Calendar's
                // DAY_OF_WEEK is 1 for Sunday, so subtracting 1 gives 0 to 6, and 0 is turned into
                // 7; "y:67" passes only on Saturday and Sunday.
                if (condItem[0].equals("y")) {
                    int weekDay = Calendar.getInstance().get(7) - 1;
                    if (weekDay == 0) {
                        weekDay = 7;
                    }
                    if (condItem[1].indexOf(weekDay + "") == -1) {
                        valid = false;
                    }
                }
                if (condItem[0].equals("sms") && !Screen.busy) {
                    valid = false;
                }
                // "d:start:end" with dates as day-month-year, optionally followed by -hour-minute;
                // absent time parts stay 0 through the empty catch blocks.
                if (!condItem[0].equals("d")) continue;
                String[] startDate = Screen.split(condItem[1], "-");
                String[] endDate = Screen.split(condItem[2], "-");
                int startDay = Integer.parseInt(startDate[0]);
                int startMonth = Integer.parseInt(startDate[1]);
                int startYear = Integer.parseInt(startDate[2]);
                int endDay = Integer.parseInt(endDate[0]);
                int endMonth = Integer.parseInt(endDate[1]);
                int endYear = Integer.parseInt(endDate[2]);
                int startHour = 0;
                int startMinute = 0;
                try {
                    startHour = Integer.parseInt(startDate[3]);
                    startMinute = Integer.parseInt(startDate[4]);
                }
                catch (Exception e) {
                }
                int endHour = 0;
                int endMinute = 0;
                try {
                    endHour = Integer.parseInt(endDate[3]);
                    endMinute = Integer.parseInt(endDate[4]);
                }
                catch (Exception e) {
                }
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(MidletApp.now());
                // minute, hour, day, month and year packed into one comparable number
                long now = cal.get(Calendar.MINUTE) + 65L * cal.get(Calendar.HOUR_OF_DAY) + 1885L * cal.get(Calendar.DAY_OF_MONTH) + 65975L * cal.get(Calendar.MONTH) + 989625L * cal.get(Calendar.YEAR);
                // Start and end use the same weights, with the month lowered by one because
                // Calendar.MONTH counts from 0. Each weight exceeds the largest sum of the smaller
                // fields, so the numbers order like the dates. 14:30 on 5 March is 30 + 910 + 9425
                // + 131950 = 142315, plus 989625 per year; the range includes both ends.
                long start = startDay * 1885L + (startMinute + 65L * startHour) + 65975L * (startMonth - 1) + startYear * 989625L;
                long end = endMinute + endHour * 65L + 1885L * endDay + (endMonth - 1) * 65975L + 989625L * endYear;
                if (start <= now && end >= now) continue;
                valid = false;
            }
        }
        return valid;
    }

    /**
     * Computes a scroll bar's offset and length for a track of viewSize pixels showing totalSize
     * units scrolled to current, working in thousandths to stay with integers. The bar is at least
     * a tenth of the track and fills the track when the content is smaller. Example: totalSize
     * 400, viewSize 100, current 150 gives length 25 and offset (75*1000/300)*150/1000 = 37,
     * returning {37, 25}. When the rest of the content fits, the bar sits at the end.
     */
    private static int[] computeOffsets(int totalSize, int viewSize, int current) {
        int offset;
        int minIndicator = viewSize / 10;
        int indicator = totalSize < viewSize ? viewSize : (viewSize * 1000 / totalSize) * viewSize / 1000;
        if (indicator < minIndicator) {
            indicator = minIndicator;
        }
        if (totalSize - current > viewSize) {
            offset = ((viewSize - indicator) * 1000 / (totalSize - viewSize)) * current / 1000;
        } else {
            offset = viewSize - indicator;
        }
        if (offset < 0) {
            offset = 0;
        }
        return new int[]{offset, indicator};
    }

    /**
     * Text of one layout line; lines stored with start -1 (blank segments) give "".
     */
    private String getLineText(int i) {
        return this.lineStartPos[i] == -1 ? "" : new String(this.textChars, this.lineStartPos[i], this.lineEndPos[i] - this.lineStartPos[i] + 1);
    }

    /**
     * Chooses the item font from a layout type (0 to 3; other values act as 1) and style flags,
     * adjusted by the global font setting. fontId 1 moves types 0 and 1 up by one, and fontId 2
     * forces type 2. The low three flag bits become the style attributes. contentHeight is the
     * font height scaled by fontSize in tenths, so a 20-pixel font with the default 12 gives 24.
     */
    void setStyle(int fontType, int flags) {
        this.layoutType = fontType;
        this.layoutFlags = flags;
        int type = fontType == 0 ? 0 : 1;
        if (fontType == 2) {
            type = 2;
        }
        if (fontType == 3) {
            type = 3;
        }
        if (GameCanvas.fontId == 1) {
            if (type == 0) {
                type = 1;
            } else if (type == 1) {
                type = 2;
            }
        }
        if (GameCanvas.fontId == 2) {
            type = 2;
        }
        int attrs = 0;
        if ((flags & 1) == 1) {
            attrs = 1;
        }
        if ((flags & 2) == 2) {
            attrs |= 2;
        }
        if ((flags & 4) == 4) {
            attrs |= 4;
        }
        this.font = FontSpec.create(FontSpec.createDefault().getIndex(), attrs, type);
        this.contentHeight = this.font.getHeight();
        this.contentHeight = this.contentHeight * this.fontSize / 10;
    }

    /**
     * Wraps the segment txtChars[start..end] into lines. Resetting the free width to maxWidth
     * makes the first word open a new line, so each segment between '|' separators starts on its
     * own line. Leading and trailing spaces are trimmed; an empty or all-space segment still adds
     * one line with start and end -1.
     */
    private void splitWords(char[] txtChars, int start, int end, int maxWidth) {
        this.curLineWidth = maxWidth;
        while (start <= end && txtChars[start] == ' ') {
            ++start;
        }
        while (start <= end && txtChars[end] == ' ') {
            --end;
        }
        if (end < start) {
            this.lineStarts.addElement(new Integer(-1));
            this.lineEnds.addElement(new Integer(-1));
            ++this.lineIndex;
        } else {
            int lastWordStart = start;
            for (int i = start; i <= end; ++i) {
                // A word ends at each space and at the last character; the span passed on runs
                // from the word's start to that position.
                if (txtChars[i] != ' ' && i != end) continue;
                this.wrapLine(txtChars, lastWordStart, i, maxWidth);
                lastWordStart = i + 1;
            }
        }
    }

    /**
     * Fills the static tile tables from "/ti/0" to "/ti/10"; an image that is null or fails leaves
     * its slot null with size 0.
     */
    private static void loadTiles() {
        if (!tilesLoaded) {
            tilesLoaded = true;
            for (int i = 0; i < 11; ++i) {
                try {
                    Image img = Image.load("/ti/" + i);
                    if (img == null) continue;
                    MenuItem.tileImages[i] = img;
                    MenuItem.tileWidths[i] = (byte)(img.getWidth() + 3);
                    MenuItem.tileHeights[i] = (byte)(img.getHeight() + 4);
                    System.out.println("Loaded " + i);
                }
                catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Returns kind when parentState is true or the item is visible, otherwise -1.
     */
    public final int resolveKind(boolean parentState) {
        return parentState ? this.kind : (this.visible ? this.kind : -1);
    }

    /**
     * Reads the item's style record from `Screen.precached` at `dataPos`: seven flag bytes,
     * then the optional fields in fixed bit order, then one layout byte. A field added or moved
     * out of order shifts every later field.
     */
    public final void readData() throws IOException {
        // Reading starts at dataPos in the shared buffer and ends after the record's final layout
        // byte; no record length is stored.
        DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(Screen.precached, this.dataPos, Screen.precached.length));
        byte itemFlags0 = dataInput.readByte();
        byte itemFlags1 = dataInput.readByte();
        byte itemFlags2 = dataInput.readByte();
        byte itemFlags3 = dataInput.readByte();
        byte itemFlags4 = dataInput.readByte();
        byte itemFlags5 = dataInput.readByte();
        byte globalFlags = dataInput.readByte();
        // Each bit of the six item flag bytes enables one optional field, and the fields have to
        // be read in exactly this bit order; one field added or skipped shifts all that follow.
        if ((itemFlags0 & 1) == 1) {
            this.sprite = new MapLayer(dataInput, this.screen);
        }
        if ((itemFlags0 & 2) == 2) {
            this.frameOps = new int[dataInput.readShort()];
            for (int i = 0; i < this.frameOps.length; ++i) {
                this.frameOps[i] = dataInput.readInt();
            }
        }
        if ((itemFlags0 & 4) == 4) {
            this.fontScale = dataInput.readByte();
        }
        if ((itemFlags0 & 8) == 8) {
            this.scale = dataInput.readByte();
        }
        if ((itemFlags0 & 0x10) == 16) {
            this.anchor = dataInput.readByte();
        }
        if ((itemFlags0 & 0x40) == 64) {
            this.actionId = dataInput.readByte();
        }
        if ((itemFlags0 & 0x80) == 128) {
            this.minWidth = dataInput.readShort();
        }
        if ((itemFlags1 & 1) == 1) {
            this.maxWidth = dataInput.readShort();
        }
        if ((itemFlags1 & 2) == 2) {
            this.widthPx = dataInput.readShort();
        }
        if ((itemFlags1 & 4) == 4) {
            this.maxHeight = dataInput.readShort();
        }
        if ((itemFlags1 & 8) == 8) {
            this.widthPercent = dataInput.readByte();
        }
        if ((itemFlags1 & 0x10) == 16) {
            this.widthAlign = dataInput.readByte();
        }
        if ((itemFlags1 & 0x20) == 32) {
            this.activateScript = GameCanvas.readString(dataInput);
        }
        if ((itemFlags1 & 0x40) == 64) {
            this.layoutScript = GameCanvas.readString(dataInput);
        }
        if ((itemFlags1 & 0x80) == 128) {
            this.focusScript = GameCanvas.readString(dataInput);
        }
        if ((itemFlags2 & 1) == 1) {
            this.leaveScript = GameCanvas.readString(dataInput);
        }
        // The focus, hover, press and select values come from GameCanvas.readValue and draw uses
        // them as colours; press and select also carry a split byte, the percentage of the height
        // where their second fill begins.
        if ((itemFlags2 & 2) == 2) {
            this.focusImage = GameCanvas.readValue(dataInput);
            this.hasFocusImage = true;
        }
        if ((itemFlags2 & 4) == 4) {
            this.hoverImage = GameCanvas.readValue(dataInput);
            this.hasHoverImage = true;
        }
        if ((itemFlags2 & 8) == 8) {
            this.pressImage = GameCanvas.readValue(dataInput);
            this.hasPressImage = true;
        }
        if ((itemFlags2 & 8) == 8) {
            this.pressSplit = dataInput.readByte();
        }
        if ((itemFlags2 & 0x10) == 16) {
            this.selectImage = GameCanvas.readValue(dataInput);
            this.hasSelectImage = true;
        }
        if ((itemFlags2 & 0x10) == 16) {
            this.selectSplit = dataInput.readByte();
        }
        if ((itemFlags2 & 0x20) == 32) {
            this.minHeight = dataInput.readShort();
        }
        if ((itemFlags2 & 0x40) == 64) {
            this.marginLeft = dataInput.readByte();
        }
        if ((itemFlags2 & 0x80) == 128) {
            this.marginRight = dataInput.readByte();
        }
        // Narrows the shared GameCanvas.scaledWidth by this item's left and right margins each
        // time a record is read.
        GameCanvas.scaledWidth -= this.marginLeft + this.marginRight;
        if ((itemFlags3 & 1) == 1) {
            this.marginTop = dataInput.readByte();
        }
        if ((itemFlags3 & 2) == 2) {
            this.marginBottom = dataInput.readByte();
        }
        if ((itemFlags3 & 4) == 4) {
            this.padLeft = dataInput.readByte();
        }
        if ((itemFlags3 & 8) == 8) {
            this.padRight = dataInput.readByte();
        }
        if ((itemFlags3 & 0x10) == 16) {
            this.padTop = dataInput.readByte();
        }
        if ((itemFlags3 & 0x20) == 32) {
            this.padBottom = dataInput.readByte();
        }
        if ((itemFlags3 & 0x40) == 64) {
            this.backColor = GameCanvas.readValue(dataInput);
        }
        if ((itemFlags3 & 0x80) == 128) {
            this.xOffset = dataInput.readByte();
        }
        if ((itemFlags4 & 1) == 1) {
            this.yOffset = dataInput.readByte();
        }
        if ((itemFlags4 & 2) == 2) {
            this.textColor = dataInput.readInt();
        }
        if ((itemFlags4 & 4) == 4) {
            this.altTextColor = dataInput.readInt();
        }
        if ((itemFlags4 & 8) == 8) {
            this.fillColor = GameCanvas.readValue(dataInput);
            this.hasFill = true;
        }
        if ((itemFlags4 & 0x10) == 16) {
            this.frameColor = GameCanvas.readValue(dataInput);
            this.hasFrame = true;
        }
        if ((itemFlags4 & 0x20) == 32) {
            this.borderColor = GameCanvas.readValue(dataInput);
            this.hasBorder = true;
        }
        if ((itemFlags4 & 0x40) == 64) {
            this.pressedColor = GameCanvas.readValue(dataInput);
            this.hasPressed = true;
        }
        if ((itemFlags4 & 0x80) == 128) {
            this.highlightColor = GameCanvas.readValue(dataInput);
        }
        if ((itemFlags5 & 1) == 1) {
            this.subTextPad = dataInput.readByte();
        }
        if ((itemFlags5 & 2) == 2) {
            this.subColor = GameCanvas.readValue(dataInput);
        }
        if ((itemFlags5 & 4) == 4) {
            this.subSelectedColor = GameCanvas.readValue(dataInput);
        }
        // The remaining bits of the sixth byte are flags: overlay left or right (turned into
        // layoutMode below), initially visible, centered within a group row, and single line.
        boolean overlayLeft = (itemFlags5 & 8) == 8;
        boolean overlayRight = (itemFlags5 & 0x10) == 16;
        this.visible = (itemFlags5 & 0x20) == 32;
        this.centered = (itemFlags5 & 0x40) == 64;
        this.singleLine = (itemFlags5 & 0x80) == 128;
        // Bits of the seventh byte: 1 requires an image, 2 sets hasAltFlag, 4 adds an overlap
        // height, 8 sets noBackground, 0x10 adds a tag string, 0x20 adds an overlay byte.
        this.requiresImage = (globalFlags & 1) == 1;
        this.hasAltFlag = (globalFlags & 2) == 2;
        if ((globalFlags & 4) == 4) {
            this.overlapHeight = dataInput.readShort();
        }
        this.noBackground = (globalFlags & 8) == 8;
        // Tags are '~'-separated and each one is '|'-separated: "GPS|lon|lat" sets the target,
        // "OB" and "CB" open and close a group, and "IC|gap|w|h" lays the sprite out as an icon
        // grid.
        if ((globalFlags & 0x10) == 16) {
            String tags = GameCanvas.readString(dataInput);
            String[] tagsRoot = Screen.split(tags, "~");
            for (int i = 0; i < tagsRoot.length; ++i) {
                String[] tag = Screen.split(tagsRoot[i], "|");
                if (tag[0].equals("GPS")) {
                    this.targetLongitude = Integer.parseInt(tag[1]);
                    this.targetLatitude = Integer.parseInt(tag[2]);
                }
                if (tag[0].equals("OB")) {
                    this.isGroupHead = true;
                }
                if (tag[0].equals("CB")) {
                    this.isGroupTail = true;
                }
                if (!tag[0].equals("IC")) continue;
                this.iconCols = Integer.parseInt(tag[1]);
                this.iconW = Integer.parseInt(tag[2]);
                this.iconH = Integer.parseInt(tag[3]);
            }
        }
        if ((globalFlags & 0x20) == 32) {
            this.overlay = dataInput.readByte();
        }
        // The final byte packs bits 0-1 layout type, bits 2-4 style flags and bits 5-6 alignment
        // (0 left, 1 centre, 2 right, as layout places text). Example 0x25: type 1, flags 1,
        // alignment 1.
        byte layoutByte = dataInput.readByte();
        this.layoutType = layoutByte & 3;
        byte flags = (byte)(layoutByte >> 2 & 7);
        this.alignment = (byte)(layoutByte >> 5 & 3);
        this.layoutMode = 0;
        if (overlayLeft) {
            this.layoutMode = 1;
        } else if (overlayRight) {
            this.layoutMode = 2;
        }
        // The top bit of the sub-caption gap selects right alignment and the low seven bits are
        // the gap: a byte 0x8A reads as -118, giving subAlign 2 and gap 10.
        this.subAlign = (this.subTextPad & 0x80) == 128 ? 2 : 0;
        this.subTextPad &= 0x7F;
        this.setStyle(this.layoutType, flags);
        // Text starting with "$$" is replaced by the screen cache entry keyed by language, "-" and
        // the rest in lower case, so "$$Title" with "en" looks up "en-title"; if there is no entry
        // the text becomes "".
        if (this.text.length() > 2 && this.text.substring(0, 2).equals("$" + "$")) {
            this.text = (String)this.screen.cache.get(GameCanvas.language + "-" + this.text.substring(2).toLowerCase());
            if (this.text == null) {
                this.text = "";
            }
        }
        // A non-zero overlay forces the item visible and sets kind -98.
        if (this.overlay != 0) {
            this.visible = true;
            this.kind = -98;
        }
        // wasVisible keeps the record's visibility so layout can restore it once skipLayout is
        // cleared.
        this.wasVisible = this.visible;
        if (this.skipLayout) {
            this.visible = false;
        }
        // Each pair of toggle kinds collapses to one kind, with the second of the pair stored as
        // variant 1; draw adds the variant to every sprite layer number.
        if (this.kind == -20 || this.kind == -21) {
            this.variant = (byte)(this.kind == -20 ? 0 : 1);
            this.kind = -20;
            this.isToggle = true;
        }
        if (this.kind == -40 || this.kind == -41) {
            this.variant = (byte)(this.kind == -40 ? 0 : 1);
            this.kind = -40;
            this.isToggle = true;
        }
        // Map items (-17) get a tiled sprite, and a default frame colour when the record gave
        // none.
        if (this.kind == -17) {
            this.sprite.tiled = true;
        }
        this.sprite.setClip(this.screen);
        if (this.kind == -17 && !this.hasFrame) {
            this.frameColor = 14540253;
        }
    }

    /**
     * Shifts the view by a delta; direction -2 matches no case in moveCursor, so the call only
     * clamps the new scroll and marks it pending for draw.
     */
    public final void scrollBy(int dx, int dy) {
        this.scrollX += dx;
        this.scrollY += dy;
        this.moveCursor(-2, false);
    }

    /**
     * Computes the item's lines, size and position for an available width, using the parent screen
     * for anchored placement, vertical centring and width records. Text is wrapped again only when
     * the cache fields differ; otherwise the stored line arrays and last measured width are
     * reused. Static group state is updated here, which is why items must be laid out from a
     * group's head to its tail in order. Map items also parse their parameters and centre the view
     * once.
     */
    public final void layout(int viewWidth, Screen parentScreen) {
        // Padding is scaled once per item: fontScale 5 gives a factor of 115%, so padTop 10
        // becomes 11.
        if (this.needsScaling) {
            if (this.fontScale != 0) {
                this.padTop = this.padTop * (this.fontScale * 3 + 100) / 100;
                this.padBottom = this.padBottom * (this.fontScale * 3 + 100) / 100;
            }
            this.needsScaling = false;
        }
        // Anchor -2 continues after the previous item: the screen's lastItemEnd becomes the x
        // offset and is taken off the width.
        if (this.anchor == -2) {
            this.anchorOffset = parentScreen.lastItemEnd;
            viewWidth -= this.anchorOffset;
        }
        if (parentGroup != null) {
            viewWidth -= parentGroup.marginLeft + parentGroup.marginRight + parentGroup.padLeft + parentGroup.padRight;
        }
        // Example anchor 20, scale 50, width 200: offset 40 and available width 100; the offset
        // comes from the width before scaling.
        if (this.scale != 100 || this.anchor > 0) {
            this.anchorOffset = this.anchor * viewWidth / 100;
            viewWidth = viewWidth * this.scale / 100;
        }
        // While skipLayout is set the item stays hidden but its visibility is remembered;
        // otherwise the record's visibility (wasVisible) is restored.
        boolean isVisible = !this.skipLayout;
        if (!isVisible) {
            this.lastVisible = this.wasVisible;
            this.visible = false;
        } else {
            this.visible = this.wasVisible;
        }
        this.fontHeight = GameCanvas.measureTitleOffset(this.font);
        this.maxLineWidth = 0;
        if (this.subText != null) {
            this.subTextWidth = this.font.measureWidth(this.subText) + this.subTextPad;
        }
        // Width left for text: available width minus margins, padding and the sub-caption's width.
        int textW = viewWidth - this.marginLeft - this.marginRight - this.padLeft - this.padRight - this.subTextWidth;
        // Text and font are compared by reference; anchored items always wrap again because their
        // width depends on the previous item.
        if (!this.skipLayout && (this.anchor == -2 || this.cachedText != this.text || this.cachedFont != this.font || this.cachedWidth != textW || !this.layoutValid || this.maxLineWidth == -1)) {
            // Time spent wrapping is measured from here and added to Screen.lastFlag at the end.
            Screen.totalMillis = System.currentTimeMillis();
            this.lineStarts = new Vector();
            this.lineEnds = new Vector();
            this.segIndexes = new Vector();
            this.segCodes = new Vector();
            this.segFonts = new Vector();
            this.segColors = new Vector();
            this.curLineWidth = 0;
            this.lineIndex = -1;
            this.lineCount = 0;
            this.lineStartPos = null;
            this.lineEndPos = null;
            this.fontIndex = 0;
            FontSpec startFont = this.font;
            // U+0141 marks a tail shown only with GPS: without GPS the text is cut at the marker,
            // and the marker itself becomes a space.
            int i = this.text.indexOf(321);
            if (i != -1) {
                if (!GameCanvas.gpsAvailable || !MidletApp.isGpsAvailable()) {
                    this.text = this.text.substring(0, i);
                }
                this.text = this.text.replace('\u0141', ' ');
            }
            this.text = this.text.trim();
            // A "^" text truncated for another screen width is restored from the original before
            // being cut again.
            if (this.cachedSrc != null && this.cachedLang != GameCanvas.screenWidth) {
                this.text = this.cachedSrc;
            }
            // Text starting with "^" is a one-line title: the part before '|' is cut to fit textW
            // minus 5 with "..." appended, and the part after '|' is kept as is. Because that part
            // is joined back after a '|', it is wrapped as a separate segment.
            if (this.text.length() > 1 && this.text.charAt(0) == '^') {
                String hint = "";
                this.cachedSrc = new String(this.text);
                this.cachedLang = GameCanvas.screenWidth;
                i = this.text.indexOf("|");
                if (i != -1) {
                    hint = this.text.substring(i + 1);
                    this.text = this.text.substring(1, i);
                } else {
                    this.text = this.text.substring(1);
                }
                try {
                    if (this.font.measureWidth(this.text) > textW - 5) {
                        int lastValidCut = 0;
                        // Grows the prefix while it still fits with "..." added; lastValidCut ends
                        // as the longest prefix that fits.
                        for (int i2 = 1; i2 < this.text.length() && this.font.measureWidth(this.text.substring(0, i2).trim() + "...") < textW - 5; ++i2) {
                            lastValidCut = i2;
                        }
                        this.text = this.text.substring(0, lastValidCut).trim() + "...";
                    }
                }
                catch (Exception e) {
                }
                this.text = this.text + (hint.length() > 0 ? "|" + hint : "");
            }
            this.textChars = this.text.toCharArray();
            boolean tagFound = false;
            int lastNonTagPos = 0;
            // Scans for '|' separators. Each one flushes the text since the previous separator
            // through splitWords, narrowed by the tile width of the current segment. After that it
            // reads a style tag or, after a tag, records a font reset.
            for (i = 0; i < this.textChars.length; ++i) {
                if (this.textChars[i] == '|') {
                    if (this.fontIndex > 0) {
                        this.splitWords(this.textChars, lastNonTagPos, i - 1, textW - MenuItem.tileWidths[this.fontIndex - 1]);
                    } else {
                        this.splitWords(this.textChars, lastNonTagPos, i - 1, textW);
                    }
                    this.fontIndex = -1;
                    this.font = startFont;
                    int tagLength;
                    // tag layout: |~<size><style><6 hex color>[tile]~
                    if (this.textChars[i + 1] == '~') {
                        // Length is counted from the '|': with no tile the closing '~' is at i+10
                        // and scanning resumes at i+11; with a tile character at i+10 the '~'
                        // moves to i+11 and scanning resumes at i+12.
                        tagLength = 9;
                        String tagContent = new String(this.textChars, i + 4, 6);
                        if (this.textChars[i + 10] != '~') {
                            // Tile characters '0' to '9' give tile numbers 1 to 10 and 'A' gives
                            // 11, which is one more than the index into the tile tables.
                            this.fontIndex = this.textChars[i + 10] < 'A' ? this.textChars[i + 10] - 47 : this.textChars[i + 10] - 54;
                            MenuItem.loadTiles();
                            ++tagLength;
                        }
                        // A colour that is not valid hex stays -2; draw treats any colour that is
                        // not positive as backColor.
                        int color = -2;
                        try {
                            color = Integer.parseInt(tagContent, 16);
                        }
                        catch (Exception e) {
                        }
                        int type = startFont.getSize();
                        int style = startFont.getFlags();
                        if (this.textChars[i + 3] == 'B') {
                            style = 1;
                        }
                        if (this.textChars[i + 3] == 'I') {
                            style = 2;
                        }
                        if (this.textChars[i + 3] == 'P') {
                            style = 0;
                        }
                        if (this.textChars[i + 2] == 'S') {
                            type = 0;
                        }
                        if (this.textChars[i + 2] == 'M') {
                            type = 1;
                        }
                        if (this.textChars[i + 2] == 'L') {
                            type = 2;
                        }
                        if (this.textChars[i + 2] == 'R') {
                            type = 3;
                        }
                        this.font = FontSpec.create(this.font.getIndex(), style, type);
                        // The tag takes effect from the next line, because splitWords opens a new
                        // line for the following segment.
                        this.segIndexes.addElement(new Integer(this.lineIndex + 1));
                        this.segCodes.addElement(new Integer(color));
                        this.segFonts.addElement(this.font);
                        this.segColors.addElement(new Integer(this.fontIndex));
                        tagFound = true;
                        ++tagLength;
                    } else if (this.segIndexes.size() > 0) {
                        if (tagFound) {
                            this.segIndexes.addElement(new Integer(-(this.lineIndex + 1)));
                            this.segCodes.addElement(new Integer(-1));
                        }
                        tagFound = false;
                        tagLength = 0;
                    } else {
                        tagLength = 0;
                    }
                    lastNonTagPos = tagLength + (i + 1);
                }
            }
            // The text after the last separator is flushed the same way.
            if (this.fontIndex > 0) {
                this.splitWords(this.textChars, lastNonTagPos, this.textChars.length - 1, textW - MenuItem.tileWidths[this.fontIndex - 1]);
            } else {
                this.splitWords(this.textChars, lastNonTagPos, this.textChars.length - 1, textW);
            }
            this.lineCount = this.lineIndex + 1;
            // Single-line items keep only the first wrapped line.
            if (this.singleLine) {
                int s = (Integer)this.lineStarts.elementAt(0);
                int e = (Integer)this.lineEnds.elementAt(0);
                this.lineStarts.removeAllElements();
                this.lineEnds.removeAllElements();
                this.lineStarts.addElement(new Integer(s));
                this.lineEnds.addElement(new Integer(e));
                this.lineCount = 1;
            }
            this.lineStartPos = new int[this.lineCount];
            this.lineEndPos = new int[this.lineCount];
            this.lineWidths = new int[this.lineCount];
            this.lineColors = new int[this.lineCount];
            this.lineNewFont = new boolean[this.lineCount];
            this.lineFonts = new FontSpec[this.lineCount];
            this.lineHeights = new byte[this.lineCount];
            this.lineInsets = new byte[this.lineCount];
            this.maxLineWidth = 0;
            // -1 means the line does not change colour.
            for (i = 0; i < this.lineCount; ++i) {
                this.lineColors[i] = -1;
            }
            lastNonTagPos = 0;
            // Tag entries have a font and tile but resets do not, so segFonts and segColors are
            // read with their own counter (lastNonTagPos reused) rather than with i.
            for (i = 0; i < this.segIndexes.size(); ++i) {
                int index = (Integer)this.segIndexes.elementAt(i);
                if (index >= 0) {
                    this.lineColors[index] = (Integer)this.segCodes.elementAt(i);
                    this.lineFonts[index] = (FontSpec)this.segFonts.elementAt(lastNonTagPos);
                    this.lineInsets[index] = (byte)((Integer)this.segColors.elementAt(lastNonTagPos)).intValue();
                    ++lastNonTagPos;
                    continue;
                }
                this.lineNewFont[-index] = true;
            }
            // Carries each tag's font onto following lines until a reset line; a tile number of
            // -1, from a tag without a tile, becomes 0.
            FontSpec lastFont = null;
            for (i = 0; i < this.lineCount; ++i) {
                if (this.lineNewFont[i]) {
                    lastFont = null;
                }
                if (lastFont != null && this.lineFonts[i] == null) {
                    this.lineFonts[i] = lastFont;
                }
                lastFont = this.lineFonts[i];
                if (this.lineInsets[i] != -1) continue;
                this.lineInsets[i] = 0;
            }
            this.contentHeight = 0;
            this.font = startFont;
            // Line heights follow the font in effect on that line, scaled by fontSize tenths.
            int defaultLineHeight = this.font.getHeight() * this.fontSize / 10;
            for (int line = 0; line < this.lineCount; ++line) {
                int start = (Integer)this.lineStarts.elementAt(line);
                int end = (Integer)this.lineEnds.elementAt(line);
                // Trims spaces at both ends of the line before storing its range, so measured
                // widths exclude them.
                if (start >= 0 && end >= 0) {
                    while (start <= end && this.textChars[start] == ' ') {
                        ++start;
                    }
                    while (start <= end && this.textChars[end] == ' ') {
                        --end;
                    }
                }
                this.lineStartPos[line] = start;
                this.lineEndPos[line] = end;
                if (this.lineFonts[line] != null && this.lineFonts[line] != this.font) {
                    this.font = this.lineFonts[line];
                    defaultLineHeight = this.font.getHeight() * this.fontSize / 10;
                }
                if (this.lineNewFont[line]) {
                    this.font = startFont;
                    defaultLineHeight = this.font.getHeight() * this.fontSize / 10;
                }
                String curLine = this.getLineText(line);
                int lineHeight;
                int curLineLength = curLine.length();
                // lines starting with '^' are thin spacers that are not drawn
                if (curLineLength > 0 && curLine.charAt(0) == '^') {
                    lineHeight = curLineLength > 1 && curLine.charAt(1) == '^' ? 3 : 4;
                } else {
                    lineHeight = defaultLineHeight;
                }
                // A line with a tile is at least as tall as the tile plus spacing, and its width
                // includes the tile's width.
                if (this.lineInsets[line] > 0) {
                    lineHeight = Math.max(lineHeight, MenuItem.tileHeights[this.lineInsets[line] - 1]);
                }
                this.contentHeight += lineHeight;
                this.lineHeights[line] = (byte)lineHeight;
                this.lineWidths[line] = this.font.measureWidth(curLine) + (this.lineInsets[line] > 0 ? MenuItem.tileWidths[this.lineInsets[line] - 1] : 0);
                if (this.lineWidths[line] <= this.maxLineWidth) continue;
                this.maxLineWidth = this.lineWidths[line];
            }
            this.font = startFont;
            if (this.contentHeight < this.minHeight) {
                this.contentHeight = this.minHeight;
            }
            if (this.font != startFont) {
                this.font = startFont;
            }
            // The temporary lists are dropped; draw needs only the per-line arrays.
            this.lineStarts = null;
            this.lineEnds = null;
            this.segIndexes = null;
            this.segCodes = null;
            this.segFonts = null;
            this.segColors = null;
            Screen.lastFlag = Screen.lastFlag + (System.currentTimeMillis() - Screen.totalMillis);
            this.cachedText = this.text;
            this.cachedFont = this.font;
            this.cachedWidth = textW;
            this.layoutValid = true;
        } else {
            // Cache hit: the width comes from the previous layout.
            this.maxLineWidth = this.lastLineWidth;
        }
        this.lastLineWidth = this.maxLineWidth;
        // Item width is the widest line plus padding and sub-caption, then full width for
        // layoutMode 1, clamped to minWidth and maxWidth (-1 for none).
        this.width = this.maxLineWidth + this.padLeft + this.padRight + this.subTextWidth;
        if (this.layoutMode == 1) {
            this.width = viewWidth - this.marginLeft - this.marginRight;
        }
        if (this.width < this.minWidth) {
            this.width = this.minWidth;
        }
        if (this.maxWidth != -1 && this.width > this.maxWidth) {
            this.width = this.maxWidth;
        }
        // A positive minHeight replaces the computed height outright.
        this.height = this.contentHeight + this.padTop + this.padBottom;
        if (this.minHeight > 0) {
            this.height = this.minHeight;
        }
        // marginTop -999 centres the item vertically: viewHeight 300 and height 100 give a top
        // margin of 100, never below 0.
        if (this.marginTop == -999) {
            int tm = parentScreen.viewHeight - this.height >> 1;
            this.marginTop = tm < 0 ? 0 : tm;
        }
        this.posY = this.marginTop;
        this.textY = this.posY + this.padTop;
        // widthPercent and widthPx set a minimum height from the screen's viewHeight. When it is
        // taller, the text moves down by half the difference (widthAlign 1) or all of it (2).
        // Example widthPx 60, height 40, widthAlign 1: height 60, textY 10 lower.
        if (this.widthPercent > 0) {
            this.widthPx = parentScreen.viewHeight * this.widthPercent / 100;
        }
        if (this.widthPx > this.height) {
            if (this.widthAlign == 1) {
                this.textY += this.widthPx - this.height >> 1;
            }
            if (this.widthAlign == 2) {
                this.textY += this.widthPx - this.height;
            }
            this.height = this.widthPx;
        }
        if (this.maxHeight != -1 && this.height > this.maxHeight) {
            this.height = this.maxHeight;
        }
        // With an override size, the sprite is laid out again at that size.
        if (this.requiresImage && this.overrideSize) {
            this.height = this.overrideH;
            this.width = this.overrideW;
            System.out.println("OVERRIDING SIZE: " + this.overrideW + "x" + this.overrideH);
            this.sprite.lastWidth = -1;
            this.sprite.layout(this.width, this.height);
        }
        // textX is the anchor used by drawText: the left text edge for alignment 0, the right text
        // edge for 2 and the centre for 1.
        if (this.alignment == 0) {
            this.textX = this.posX = this.marginLeft;
            this.textX += this.padLeft;
        }
        if (this.alignment == 2) {
            this.posX = viewWidth - this.width - this.marginRight;
            this.textX = this.posX + this.width - this.padRight;
        }
        if (this.alignment == 1) {
            this.posX = this.marginLeft + (viewWidth - this.marginLeft - this.width - this.marginRight >> 1);
            this.textX = this.posX + this.padLeft + (this.width - this.padLeft - this.padRight >> 1);
        }
        // Offset that centres one line of the base font inside the padded height; draw uses it for
        // the sub-caption.
        this.textYOffset = this.height - this.padTop - this.padBottom - this.font.getHeight() >> 1;
        // With a left sub-caption the text starts after it.
        if (this.subAlign == 0) {
            this.textX += this.subTextWidth;
        }
        // layoutMode 2 spans the whole available width from x 0, applied after the text anchor was
        // set.
        if (this.layoutMode == 2) {
            this.posX = 0;
            this.width = viewWidth;
        }
        // Reports this width to the screen under actionId; layoutWithSizes later takes the width
        // from sizes[actionId].
        if (this.actionId >= 0) {
            parentScreen.recordSize(this.width, this.actionId);
        }
        // "IC" tag: sprite frames are placed as a grid with iconCols as the gap. Example gap 4,
        // icons 20x20, width 100, 10 icons: step 24, 4 columns, rows 0 to 2, height 3*24-4 = 68.
        // If not even one column fits, no frame is moved and the height becomes one icon's.
        if (this.iconCols >= 0) {
            int iconCount = this.sprite.count;
            int stepX = this.iconW + this.iconCols;
            int stepY = this.iconH + this.iconCols;
            int columns = this.width / stepX;
            int lastRow = columns > 0 ? (iconCount - 1) / columns : 0;
            for (int column = 0; column < columns; ++column) {
                for (int row = 0; row <= lastRow; ++row) {
                    int idx = columns * row + column;
                    if (idx >= iconCount) continue;
                    this.sprite.xs[idx] = (short)(column * stepX);
                    this.sprite.ys[idx] = (short)(row * stepY);
                }
            }
            this.height = (lastRow + 1) * stepY - this.iconCols;
        }
        // The tail sets the open group's height from the collected offset plus its padding, then
        // takes the group's bottom margin and padding as its own spacing. The head opens a new
        // group. Children are indented and add their outer height to groupOffset.
        if (this.isGroupTail) {
            if (parentGroup != null) {
                MenuItem.parentGroup.height = MenuItem.groupOffset + parentGroup.padTop + parentGroup.padBottom;
                this.groupY = parentGroup.marginBottom + parentGroup.padBottom;
                parentGroup = null;
            }
        } else if (this.isGroupHead) {
            parentGroup = this;
            groupOffset = 0;
        } else if (parentGroup != null) {
            this.posX += parentGroup.marginLeft + parentGroup.padLeft;
            this.textX += parentGroup.marginLeft + parentGroup.padLeft;
            if (isVisible) {
                // Centered children share a row: the tallest is remembered and added once, by the
                // next non-centered child.
                if (this.centered) {
                    groupPendingHeight = Math.max(groupPendingHeight, this.height + this.marginTop + this.marginBottom);
                } else if (groupPendingHeight > 0) {
                    groupOffset += Math.max(groupPendingHeight, this.height + this.marginTop + this.marginBottom);
                    groupPendingHeight = 0;
                } else {
                    groupOffset += this.height + this.marginTop + this.marginBottom;
                }
            }
        }
        this.sprite.layout(this.width, this.height);
        // Map item: while needsCenter is set, the '|'-separated params (at least 20 fields) are
        // read: map index, design size, hex icon style, dismissible flag, centre mode and point
        // (fields 5-7), bounds (8-15) and zoom limits (16-19).
        if (this.kind == -17) {
            parentScreen.updateMapPosition();
            if (this.needsCenter) {
                String[] mapArgs = Screen.split(this.params, "|");
                this.scrollX = 0;
                this.scrollY = 0;
                this.mapIndex = Integer.parseInt(mapArgs[0]);
                this.designWidth = Integer.parseInt(mapArgs[1]);
                this.designHeight = Integer.parseInt(mapArgs[2]);
                this.iconStyle = Integer.parseInt(mapArgs[3], 16);
                GameCanvas.zoomOutLimit = Integer.parseInt(mapArgs[16]);
                GameCanvas.zoomInLimit = Integer.parseInt(mapArgs[17]);
                GameCanvas.minZoom = Integer.parseInt(mapArgs[18]);
                GameCanvas.maxZoom = Integer.parseInt(mapArgs[19]);
                this.dismissible = mapArgs[4].toLowerCase().equals("y");
                if (!mapArgs[8].equals("-")) {
                    GameCanvas.setBounds(Integer.parseInt(mapArgs[8]), Integer.parseInt(mapArgs[9]), Integer.parseInt(mapArgs[10]), Integer.parseInt(mapArgs[11]), Integer.parseInt(mapArgs[12]), Integer.parseInt(mapArgs[13]), Integer.parseInt(mapArgs[14]), Integer.parseInt(mapArgs[15]));
                }
                // When MidletApp.paused is set, the map is handed to MidletApp.launchApp once and
                // the method returns while needsCenter is still set.
                if (MidletApp.paused) {
                    if (!this.mapOpened) {
                        this.mapOpened = true;
                        System.out.println("OPENING GMAP....");
                        MidletApp.launchApp(this.mapIndex, this, mapArgs);
                    }
                    return;
                }
                GameCanvas.externalZoomSet[this.mapIndex] = false;
                GameCanvas.initMap(this, parentScreen);
                int cx;
                int cy;
                // Field 5 "-" centres on the design area, "n" takes fields 6 and 7 as view
                // coordinates, and any other value converts them with GameCanvas.toScreenCoords.
                if (!mapArgs[5].equals("-")) {
                    if (mapArgs[5].equals("n")) {
                        cx = Integer.parseInt(mapArgs[6]);
                        cy = Integer.parseInt(mapArgs[7]);
                    } else {
                        int[] c = GameCanvas.toScreenCoords(Integer.parseInt(mapArgs[6]), Integer.parseInt(mapArgs[7]));
                        cx = c[0];
                        cy = c[1];
                    }
                } else {
                    cx = this.designWidth / 2;
                    cy = this.designHeight / 2;
                }
                System.out.println("STANDARD CENTER: " + cx + "x" + cy);
                if (GameCanvas.savedName[this.mapIndex] != null) {
                    GameCanvas.filterKind = GameCanvas.savedName[this.mapIndex];
                    GameCanvas.savedName[this.mapIndex] = null;
                }
                // Centre priority: a matching saved POI kind, then a saved scroll position, then
                // the last input position. A pending `Screen.centerX` overrides all of them.
                // -9998 marks an unset slot.
                if (GameCanvas.filterKind != null) {
                    if (GameCanvas.poiKinds != null) {
                        int found = -1;
                        for (int p = 0; p < GameCanvas.poiCount; ++p) {
                            if (!GameCanvas.filterKind.equals(GameCanvas.poiKinds[p])) continue;
                            found = p;
                            break;
                        }
                        if (found != -1) {
                            cx = GameCanvas.poiX[found];
                            cy = GameCanvas.poiY[found];
                            GameCanvas.pendingTapX[this.mapIndex] = -9977;
                            GameCanvas.pendingTapY[this.mapIndex] = found;
                            System.out.println("BACK CENTER: " + cx + "x" + cy);
                        }
                    }
                    GameCanvas.filterKind = null;
                } else {
                    if (GameCanvas.savedX[this.mapIndex] != -9998) {
                        cx = GameCanvas.savedX[this.mapIndex] + (this.width >> 1);
                        cy = GameCanvas.savedY[this.mapIndex] + (this.height >> 1);
                        Screen.resetItems = true;
                        System.out.println("SAVE CENTER: " + cx + "x" + cy);
                    } else if (GameCanvas.selectionX[this.mapIndex] != -9998) {
                        if (GameCanvas.selectionGeographic[this.mapIndex]) {
                            int[] c2 = GameCanvas.toScreenCoords(GameCanvas.selectionX[this.mapIndex], GameCanvas.selectionY[this.mapIndex]);
                            cx = c2[0];
                            cy = c2[1];
                        } else {
                            cx = GameCanvas.selectionX[this.mapIndex];
                            cy = GameCanvas.selectionY[this.mapIndex];
                        }
                        System.out.println("LASTME CENTER: " + cx + "x" + cy);
                    }
                    GameCanvas.savedX[this.mapIndex] = -9998;
                }
                if (Screen.centerX != -1) {
                    cx = Screen.centerX;
                    cy = Screen.centerY;
                    if (Screen.centerGeographic) {
                        int[] c2 = GameCanvas.toScreenCoords(Screen.centerX, Screen.centerY);
                        cx = c2[0];
                        cy = c2[1];
                    }
                    Screen.centerX = -1;
                }
                // Scrolls so the chosen point sits at the item's centre, then zooms to the stored
                // level, which centres and clamps again.
                this.scrollX = cx - (this.width >> 1);
                this.scrollY = cy - (this.height >> 1);
                this.zoom(GameCanvas.zoomLevel[this.mapIndex], true);
                this.moveCursor(-1, false);
            }
            this.needsCenter = false;
        }
    }

    /**
     * Moves the map view. In absolute mode the cursor moves by GameCanvas.scrollY+1 pixels (1
     * left, 2 right, 3 up, 4 down), is clamped to the view, picks the nearest point of interest,
     * and the scroll is centred on it. GameCanvas.scrollY rises by one per call up to 15, so
     * repeated moves speed up to 16 pixels. Otherwise the scroll moves 10 pixels; other directions
     * only clamp. The result goes to pendingX/pendingY for draw.
     */
    public final void moveCursor(int direction, boolean absolute) {
        if (absolute) {
            if (direction == 4) {
                this.cursorY += GameCanvas.scrollY + 1;
            }
            if (direction == 3) {
                this.cursorY -= GameCanvas.scrollY + 1;
            }
            if (direction == 1) {
                this.cursorX -= GameCanvas.scrollY + 1;
            }
            if (direction == 2) {
                this.cursorX += GameCanvas.scrollY + 1;
            }
            if (this.cursorX < 0) {
                this.cursorX = 0;
            }
            if (this.cursorY < 0) {
                this.cursorY = 0;
            }
            if (this.cursorX > this.viewWidth - 1) {
                this.cursorX = this.viewWidth - 1;
            }
            if (this.cursorY > this.viewHeight - 1) {
                this.cursorY = this.viewHeight - 1;
            }
            GameCanvas.selectNearestPoi(this.cursorX, this.cursorY, this, this.screen);
            this.scrollX = this.cursorX - (this.width >> 1);
            this.scrollY = this.cursorY - (this.height >> 1);
            if (GameCanvas.scrollY < 15) {
                ++GameCanvas.scrollY;
            }
        } else {
            if (direction == 4) {
                this.scrollY += 10;
            }
            if (direction == 3) {
                this.scrollY -= 10;
            }
            if (direction == 1) {
                this.scrollX -= 10;
            }
            if (direction == 2) {
                this.scrollX += 10;
            }
        }
        // Scroll is kept between 0 and view size minus item size once the view size is known. An
        // item wider or taller than the view gets a negative scroll that centres the view: width
        // 240 and viewWidth 200 give scrollX -20.
        if (this.scrollX < 0) {
            this.scrollX = 0;
        }
        if (this.scrollY < 0) {
            this.scrollY = 0;
        }
        if (this.viewWidth > 0 && this.viewHeight > 0) {
            if (this.scrollX + this.width > this.viewWidth) {
                this.scrollX = this.viewWidth - this.width;
            }
            if (this.scrollY + this.height > this.viewHeight) {
                this.scrollY = this.viewHeight - this.height;
            }
        }
        if (this.width > this.viewWidth) {
            this.scrollX = -(this.width - this.viewWidth) >> 1;
        }
        if (this.height > this.viewHeight) {
            this.scrollY = -(this.height - this.viewHeight) >> 1;
        }
        this.pendingX = this.scrollX;
        this.pendingY = this.scrollY;
    }

    /**
     * Second horizontal pass for items that reported their width under actionId: the width comes
     * from sizes and the item is centred in viewWidth, with the text anchor set as in layout. The
     * sprite is laid out again for every item not skipped.
     */
    public final void layoutWithSizes(int viewWidth, int[] sizes) {
        if (!this.skipLayout) {
            if (this.actionId >= 0) {
                this.width = sizes[this.actionId];
                this.posX = viewWidth - this.width >> 1;
                if (this.alignment == 0) {
                    this.textX = this.posX + this.padLeft;
                }
                if (this.alignment == 2) {
                    this.textX = this.posX + this.width - this.padRight;
                }
                if (this.alignment == 1) {
                    this.textX = this.posX + this.padLeft + (this.width - this.padLeft - this.padRight >> 1);
                }
                if (this.subAlign == 0) {
                    this.textX += this.subTextWidth;
                }
                if (this.layoutMode == 2) {
                    this.posX = 0;
                    this.width = viewWidth;
                }
            }
            this.sprite.layout(this.width, this.height);
        }
    }

    /**
     * Draws frameOps clipped to the item and the window or whole screen, then resets the clip to
     * that area. Each command has op in its top byte and colour in the low 24 bits (-1 keeps the
     * colour), then x, y, w, h scaled by scalePercent and shifted by the draw scroll. Ops are 0
     * line with (w, h) as end point, 1 rectangle, 2 filled rectangle, 3 circle, 4 filled circle.
     * At scalePercent 150 an x of 10 becomes 15.
     */
    final void drawFrame(Painter g, int offsetY, boolean forWindow) {
        if (this.frameOps != null) {
            Painter.setClipRect(this.posX, this.posY + offsetY, this.width, this.height);
            if (forWindow) {
                Painter.intersectClipRect(this.screen.viewX, this.screen.viewY, this.screen.viewWidth, this.screen.viewHeight);
            } else {
                Painter.intersectClipRect(0, 0, this.screen.width, this.screen.height);
            }
            for (int i = 0; i < this.frameOps.length / 5; ++i) {
                int index = i * 5;
                int color = this.frameOps[index] % 16777216;
                int op = this.frameOps[index] >> 24;
                if (-1 != color) {
                    g.setColor(color);
                }
                int px = this.posX - this.scrollDrawX + this.frameOps[index + 1] * this.scalePercent / 100;
                int py = this.posY + offsetY - this.scrollDrawY + this.frameOps[index + 2] * this.scalePercent / 100;
                int pw = this.frameOps[index + 3] * this.scalePercent / 100;
                int ph = this.frameOps[index + 4] * this.scalePercent / 100;
                if (op == 0) {
                    if (this.screen.isMapScreen) {
                        g.drawRoundLine(px, py, this.posX + pw - this.scrollDrawX, this.posY + offsetY + ph - this.scrollDrawY);
                    } else {
                        g.strokeLine(px, py, this.posX + pw - this.scrollDrawX, this.posY + offsetY + ph - this.scrollDrawY);
                    }
                }
                if (op == 1) {
                    g.strokeRect(px, py, pw, ph);
                }
                if (op == 2) {
                    g.fillRect(px, py, pw, ph);
                }
                if (op == 3) {
                    g.strokeCircle(px, py, pw, ph);
                }
                if (op != 4) continue;
                g.fillCircle(px, py, pw, ph);
            }
            if (forWindow) {
                Painter.setClipRect(this.screen.viewX, this.screen.viewY, this.screen.viewWidth, this.screen.viewHeight);
            } else {
                Painter.setClipRect(0, 0, this.screen.width, this.screen.height);
            }
        }
    }

    /**
     * Paints the item at vertical offset offsetY in layers: background fill, sprite variant+10
     * (+20 selected), frameOps, outline, text lines, sub-caption, then sprite variant+30 (+40
     * selected) on top; maps also get an outline and scroll bars. Selected styling applies only
     * while needsRedraw is true. Any exception ends drawing silently.
     */
    public final void draw(Painter g, int offsetY, boolean selected, Screen parentScreen, boolean clipToScreen) {
        if (this.skipLayout || this.isGroupTail) {
            return;
        }
        try {
            // forceRedraw draws the item as selected and turns on the shared flag for this call.
            selected |= this.forceRedraw;
            if (this.forceRedraw) {
                MenuItem.needsRedraw = true;
            }
            // Audio item: variant 2 while its caption is playing, otherwise 1.
            if (this.kind == -51) {
                this.variant = (byte)(MidletApp.isAudioPlaying(this.caption) ? 2 : 1);
            }
            if (this.kind == -17) {
                // A tap queued for this map (anything but -9998) selects the nearest point once.
                if (GameCanvas.pendingTapX[this.mapIndex] != -9998) {
                    GameCanvas.selectNearestPoi(GameCanvas.pendingTapX[this.mapIndex], GameCanvas.pendingTapY[this.mapIndex], this, parentScreen);
                    GameCanvas.pendingTapX[this.mapIndex] = -9998;
                }
                if (this.width > this.viewWidth) {
                    this.scrollX = -(this.width - this.viewWidth) >> 1;
                }
                if (this.height > this.viewHeight) {
                    this.scrollY = -(this.height - this.viewHeight) >> 1;
                }
                this.pendingX = this.scrollX;
                this.pendingY = this.scrollY;
            }
            // Applies a pending scroll to the sprite and to drawFrame's offsets, then clears it.
            if (this.pendingX != -9999) {
                this.sprite.scrollX = this.pendingX;
                this.sprite.scrollY = this.pendingY;
                this.scrollDrawX = this.pendingX;
                this.scrollDrawY = this.pendingY;
                this.pendingX = -9999;
            }
            this.drawOffset = offsetY;
            // Shifts drawing right by the anchor and the global item offset; the shift is undone
            // at the end.
            g.translate(this.anchorOffset + GameCanvas.itemOffsetX, 0);
            if (clipToScreen) {
                Painter.setClipRect(parentScreen.viewX, parentScreen.viewY, parentScreen.viewWidth, parentScreen.viewHeight);
            } else {
                Painter.setClipRect(0, 0, parentScreen.width, parentScreen.height);
            }
            // Selected background uses the pressed colour, else the frame colour; a split value
            // paints a second colour over the lower part. Example height 40, split 25: the second
            // fill starts 10 pixels down and covers 30.
            if (selected && MenuItem.needsRedraw) {
                if (this.hasPressed) {
                    g.setColor(this.pressedColor);
                    g.fillRect(this.posX, this.posY + offsetY, this.width, this.height);
                    if (this.hasSelectImage) {
                        int h = this.height * this.selectSplit / 100;
                        g.setColor(this.selectImage);
                        g.fillRect(this.posX, this.posY + offsetY + h, this.width, this.height - h);
                    }
                } else if (this.hasFrame) {
                    g.setColor(this.frameColor);
                    g.fillRect(this.posX, this.posY + offsetY, this.width, this.height);
                    if (this.hasPressImage) {
                        int h = this.height * this.pressSplit / 100;
                        g.setColor(this.pressImage);
                        g.fillRect(this.posX, this.posY + offsetY + h, this.width, this.height - h);
                    }
                }
                this.sprite.draw(g, this.posX, offsetY + this.posY, this.variant + 20, clipToScreen);
                if (!clipToScreen) {
                    Painter.setClipRect(0, 0, parentScreen.width, parentScreen.height);
                }
                this.drawFrame(g, offsetY, clipToScreen);
                // Selected outline uses the border colour, else the fill colour, each with an
                // optional second outline one pixel inside.
                if (this.hasBorder) {
                    g.setColor(this.borderColor);
                    g.strokeRect(this.posX, this.posY + offsetY, this.width - 1, this.height - 1);
                    if (this.hasHoverImage) {
                        g.setColor(this.hoverImage);
                        g.strokeRect(this.posX + 1, this.posY + offsetY + 1, this.width - 3, this.height - 3);
                    }
                } else if (this.hasFill) {
                    g.setColor(this.fillColor);
                    g.strokeRect(this.posX, this.posY + offsetY, this.width - 1, this.height - 1);
                    if (this.hasFocusImage) {
                        g.setColor(this.focusImage);
                        g.strokeRect(this.posX + 1, this.posY + offsetY + 1, this.width - 3, this.height - 3);
                    }
                }
            } else {
                if (this.hasFrame) {
                    g.setColor(this.frameColor);
                    g.fillRect(this.posX, this.posY + offsetY, this.width, this.height);
                    if (this.hasPressImage) {
                        int h = this.height * this.pressSplit / 100;
                        g.setColor(this.pressImage);
                        g.fillRect(this.posX, this.posY + offsetY + h, this.width, this.height - h);
                    }
                }
                this.sprite.draw(g, this.posX, offsetY + this.posY, this.variant + 10, clipToScreen);
                if (!clipToScreen) {
                    Painter.setClipRect(0, 0, parentScreen.width, parentScreen.height);
                }
                this.drawFrame(g, offsetY, clipToScreen);
                if (this.hasFill) {
                    g.setColor(this.fillColor);
                    g.strokeRect(this.posX, this.posY + offsetY, this.width - 1, this.height - 1);
                    if (this.hasFocusImage) {
                        g.setColor(this.focusImage);
                        g.strokeRect(this.posX + 1, this.posY + offsetY + 1, this.width - 3, this.height - 3);
                    }
                }
            }
            if (selected && MenuItem.needsRedraw) {
                g.setColor(this.highlightColor);
            } else {
                g.setColor(this.backColor);
            }
            g.setTextStyle(this.font);
            int y = this.textY + offsetY;
            int defaultLineHeight = this.font.getHeight() * this.fontSize / 10;
            boolean shown = true;
            // Items with hasHoverState recompute their visibility on each draw: kind -46 is hidden
            // while the map's return page is -1, and kind 0 or empty text is hidden.
            if (this.hasHoverState) {
                if (this.kind == -46 && GameCanvas.mapItem != null && GameCanvas.returnPageId[GameCanvas.mapItem.mapIndex] == -1) {
                    shown = false;
                    this.visible = false;
                    this.wasVisible = false;
                } else if (this.kind == 0 || this.text.length() == 0) {
                    this.visible = false;
                    this.wasVisible = false;
                } else {
                    this.visible = true;
                    this.wasVisible = true;
                }
            }
            int lastColor = this.backColor;
            if (shown) {
                boolean headerDrawn = false;
                // Lines advance by their stored heights; with clipToScreen, drawing stops below
                // the view and lines ending above it are skipped.
                for (int i = 0; i < this.lineCount; ++i) {
                    boolean draw = true;
                    if (clipToScreen) {
                        if (y > parentScreen.viewY + parentScreen.viewHeight) break;
                        if (y + defaultLineHeight < parentScreen.viewY) {
                            draw = false;
                        }
                    }
                    if (draw) {
                        int off;
                        int clr;
                        String lineToDraw = this.getLineText(i);
                        boolean defaultLine = true;
                        if (lineToDraw.length() > 0) {
                            // Spacer lines starting with '^' take space but are not drawn.
                            if (lineToDraw.charAt(0) == '^') {
                                defaultLine = false;
                            }
                            // "n.nnkm" becomes the distance to the target, queried again at most
                            // every 3 seconds: a negative result shows "-", 537 shows "530m", 2345
                            // shows "2.3km". Without a target it shows "-".
                            if (lineToDraw.indexOf("n.nnkm") != -1) {
                                if (this.targetLongitude != 0) {
                                    if (System.currentTimeMillis() - this.lastUpdate > 3000L) {
                                        this.lastDistance = MidletApp.gpsLookup(this.targetLongitude, this.targetLatitude);
                                        if (this.lastDistance < 0) {
                                            this.distanceText = "-";
                                        } else if (this.lastDistance < 1000) {
                                            this.distanceText = this.lastDistance / 10 * 10 + "m";
                                        } else {
                                            int d = this.lastDistance / 100;
                                            this.distanceText = d / 10 + "." + d % 10 + "km";
                                        }
                                        this.lastUpdate = System.currentTimeMillis();
                                    }
                                } else {
                                    this.distanceText = "-";
                                }
                                lineToDraw = Screen.replaceAll(lineToDraw, "n.nnkm", this.distanceText);
                            }
                            // "nn:nn / nn:nn" becomes the audio progress text for the caption.
                            if (lineToDraw.indexOf("nn:nn / nn:nn") != -1) {
                                lineToDraw = Screen.replaceAll(lineToDraw, "nn:nn / nn:nn", MidletApp.audioProgress(this.caption));
                            }
                        }
                        if (defaultLine) {
                            // A reset line restores the base font and colour; a tagged line
                            // switches font and colour, positive colours as given and others as
                            // backColor. The colour is set only before any offset pass has run and
                            // while the item is not drawn as selected.
                            if (this.lineNewFont[i]) {
                                g.setTextStyle(this.font);
                                lastColor = this.backColor;
                                if (!headerDrawn && (!selected || !MenuItem.needsRedraw) && lastColor != g.getColor()) {
                                    g.setColor(lastColor);
                                }
                            }
                            if (this.lineFonts[i] != null && this.lineFonts[i] != g.getTextStyle()) {
                                g.setTextStyle(this.lineFonts[i]);
                            }
                            if (this.lineColors[i] != -1) {
                                lastColor = this.lineColors[i] > 0 ? this.lineColors[i] : this.backColor;
                                if (!headerDrawn && (!selected || !MenuItem.needsRedraw) && lastColor != g.getColor()) {
                                    g.setColor(lastColor);
                                }
                            }
                            boolean hasAlt = false;
                            int altMode = 0;
                            // textColor, or altTextColor when selected, adds a first pass in its
                            // low 24 bits, offset one pixel in the direction given by its top
                            // byte: 1 up-left, 2 up, 3 up-right, 4 right, 5 down-right, 6 down, 7
                            // down-left, 8 left, 0 none. The main pass then draws over it.
                            if (selected && MenuItem.needsRedraw) {
                                if (this.altTextColor != -1) {
                                    altMode = this.altTextColor >> 24;
                                    clr = this.altTextColor & 0xFFFFFF;
                                    g.setColor(clr);
                                    hasAlt = true;
                                }
                            } else if (this.textColor != -1) {
                                hasAlt = true;
                                altMode = this.textColor >> 24;
                                clr = this.textColor & 0xFFFFFF;
                                g.setColor(clr);
                            }
                            // Text moves right by the tile width when the line has a tile, which
                            // is drawn at the text start.
                            off = this.lineInsets[i] > 0 ? MenuItem.tileWidths[this.lineInsets[i] - 1] : 0;
                            if (hasAlt) {
                                headerDrawn = true;
                                int xr = 0;
                                int yr = 0;
                                if (altMode == 1 || altMode == 8 || altMode == 7) {
                                    xr = -1;
                                }
                                if (altMode == 3 || altMode == 4 || altMode == 5) {
                                    xr = 1;
                                }
                                if (altMode == 1 || altMode == 2 || altMode == 3) {
                                    yr = -1;
                                }
                                if (altMode == 7 || altMode == 6 || altMode == 5) {
                                    yr = 1;
                                }
                                if (this.alignment == 0) {
                                    g.drawText(lineToDraw, this.textX + xr + this.xOffset + off, this.fontHeight + y + yr + this.yOffset + (this.lineHeights[i] >> 1) - (this.font.getHeight() >> 1), 3);
                                }
                                if (this.alignment == 2) {
                                    g.drawText(lineToDraw, this.textX + xr + this.xOffset + off, this.fontHeight + y + yr + this.yOffset + (this.lineHeights[i] >> 1) - (this.font.getHeight() >> 1), 33);
                                }
                                if (this.alignment == 1) {
                                    g.drawText(lineToDraw, xr + this.textX + this.xOffset + off, yr + (this.fontHeight + y) + this.yOffset + (this.lineHeights[i] >> 1) - (this.font.getHeight() >> 1), 9);
                                }
                            }
                            // After the offset pass, the colour goes back to the highlight or line
                            // colour for the main pass.
                            if (hasAlt) {
                                if (selected && MenuItem.needsRedraw) {
                                    g.setColor(this.highlightColor);
                                } else {
                                    g.setColor(lastColor);
                                }
                            }
                            if (this.lineInsets[i] > 0) {
                                Painter.drawImage(MenuItem.tileImages[this.lineInsets[i] - 1], this.textX + this.xOffset, this.fontHeight + y + this.yOffset + (this.lineHeights[i] >> 1), 6);
                            }
                            // The y places the glyphs in the middle of the line's stored height: a
                            // 24-pixel line with a 20-pixel font adds 2.
                            if (this.alignment == 0) {
                                g.drawText(lineToDraw, this.textX + this.xOffset + off, this.fontHeight + y + this.yOffset + (this.lineHeights[i] >> 1) - (this.font.getHeight() >> 1), 3);
                            }
                            if (this.alignment == 2) {
                                g.drawText(lineToDraw, this.textX + this.xOffset + off, this.fontHeight + y + this.yOffset + (this.lineHeights[i] >> 1) - (this.font.getHeight() >> 1), 33);
                            }
                            if (this.alignment == 1) {
                                g.drawText(lineToDraw, this.textX + this.xOffset + off, this.fontHeight + y + this.yOffset + (this.lineHeights[i] >> 1) - (this.font.getHeight() >> 1), 9);
                            }
                        }
                    }
                    y += this.lineHeights[i];
                }
            }
            // The sub-caption goes on the left after padLeft, or right-aligned to end at padRight,
            // centred vertically by textYOffset.
            if (this.subText != null) {
                if (selected && MenuItem.needsRedraw) {
                    g.setColor(this.subSelectedColor);
                } else {
                    g.setColor(this.subColor);
                }
                if (this.subAlign == 0) {
                    g.drawText(this.subText, this.posX + this.padLeft, this.textY + offsetY + this.textYOffset, 3);
                }
                if (this.subAlign == 2) {
                    g.drawText(this.subText, this.posX + this.width - this.padRight - this.subTextWidth + this.subTextPad, this.textY + offsetY + this.textYOffset, 3);
                }
            }
            // Top sprite layer, drawn after the text.
            if (selected && MenuItem.needsRedraw) {
                this.sprite.draw(g, this.posX, offsetY + this.posY, this.variant + 40, clipToScreen);
                if (!clipToScreen) {
                    Painter.setClipRect(0, 0, parentScreen.width, parentScreen.height);
                }
            } else {
                this.sprite.draw(g, this.posX, offsetY + this.posY, this.variant + 30, clipToScreen);
                if (!clipToScreen) {
                    Painter.setClipRect(0, 0, parentScreen.width, parentScreen.height);
                }
            }
            if (this.kind == -17) {
                g.setColor(this.fillColor);
                g.strokeRect(this.posX, this.posY + offsetY, this.width - 1, this.height - 1);
            }
            // Map scroll bars, shown when the top byte of iconStyle is 1 and drawn in its low 24
            // bits, on tracks 7 pixels shorter than the item: horizontal along the bottom,
            // vertical along the right edge.
            if (this.kind == -17) {
                g.setColor(this.iconStyle % 16777216);
                int my = this.posY + offsetY;
                // scroll bars
                if (this.iconStyle >> 24 == 1) {
                    int[] o = MenuItem.computeOffsets(this.viewWidth, this.width - 7, this.scrollX);
                    int[] o2 = MenuItem.computeOffsets(this.viewHeight, this.height - 7, this.scrollY);
                    g.fillRect(this.posX + 3 + o[0], this.height + my - 6, o[1] + 1, 3);
                    g.fillRect(this.posX + this.width - 6, my + 3 + o2[0], 3, o2[1] + 1);
                }
            }
            g.translate(-this.anchorOffset - GameCanvas.itemOffsetX, 0);
            // Clears the shared flag that forceRedraw set.
            if (this.forceRedraw) {
                MenuItem.needsRedraw = false;
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Lays the item out again against its own screen's width.
     */
    public final void refresh() {
        this.layout(this.screen.viewWidth, this.screen);
    }

    /**
     * Sets the map zoom to scale percent, raised so the scaled design area is larger than the
     * item: width 200 with designWidth 400 forces at least 51. The scroll is scaled about the item
     * centre by scale over the previous scalePercent and the cursor placed at that centre.
     * moveCursor then clamps it, and it is copied to the sprite. With save, the scale is also
     * stored in GameCanvas.pendingZoom.
     */
    public final void zoom(int scale, boolean save) {
        scale = Math.max(scale, Math.max(this.width * 100 / this.designWidth + 1, this.height * 100 / this.designHeight + 1));
        this.viewWidth = this.designWidth * scale / 100;
        this.viewHeight = this.designHeight * scale / 100;
        // Example: scrollX 100, width 200, going from 100% to 200%: centre 200 becomes 400, so
        // scrollX ends at 300.
        this.scrollX += this.width >> 1;
        this.scrollY += this.height >> 1;
        this.scrollX = this.scrollX * scale / this.scalePercent;
        this.scrollY = this.scrollY * scale / this.scalePercent;
        this.cursorX = this.scrollX;
        this.cursorY = this.scrollY;
        this.scrollX -= this.width >> 1;
        this.scrollY -= this.height >> 1;
        this.sprite.zoom = scale;
        // scalePercent is updated only after the scroll has been scaled by the old value.
        this.scalePercent = scale;
        this.moveCursor(-1, false);
        this.sprite.lastWidth = -1;
        this.sprite.layout(this.width, this.height);
        this.sprite.scrollX = this.scrollX;
        this.sprite.scrollY = this.scrollY;
        if (save) {
            GameCanvas.pendingZoom = scale;
        }
    }

    /**
     * Space the item takes below its top when stacking: outer height minus overlapHeight for
     * normal items, 0 for centered items and items skipped by layout, top margin plus padding for
     * a group head, and the stored spacing for a group tail.
     */
    public final int getBottom() {
        if (this.skipLayout) {
            return 0;
        }
        if (this.isGroupHead) {
            return this.marginTop + this.padTop;
        }
        if (this.isGroupTail) {
            return this.groupY;
        }
        if (this.centered) {
            return 0;
        }
        return this.height + this.marginTop + this.marginBottom - this.overlapHeight;
    }

    /**
     * Companion to getBottom: centered items report their outer height here and 0 there, group
     * items match getBottom, and all others return 0.
     */
    public final int getTop() {
        if (this.skipLayout) {
            return 0;
        }
        if (this.isGroupHead) {
            return this.marginTop + this.padTop;
        }
        if (this.isGroupTail) {
            return this.groupY;
        }
        if (this.centered) {
            return this.height + this.marginTop + this.marginBottom - this.overlapHeight;
        }
        return 0;
    }

}
