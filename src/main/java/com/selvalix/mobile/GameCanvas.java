/*
 * Runs the application's full-screen view. It reads a packed /def asset for strings, resource
 * blobs, an image table and start pages, then drives a frame loop on its own thread that moves
 * through waiting-for-size, splash, page-switch and page-shown states, drawing in paint and
 * reacting to touch and keys. The constructor opens /def, and loadGameData must be called after
 * it: that call finishes reading the asset, loads per-page offsets from /map and starts the
 * thread. Navigation goes through navigate and pushPage, which keep a history stack and set a
 * pending page that the loop loads two frames later with loadPage, reusing screens held in
 * pageCache. A pop-up action menu, fling and overscroll scrolling, a keyword search over every
 * page, a news reader and a map with points of interest, a GPS marker and zoom all share static
 * fields with Screen, MenuItem, MapLayer and MidletApp.
 */
package com.selvalix.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.selvalix.android.MapHintBar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.Container;
import unnamed.Display;
import unnamed.FontSpec;
import unnamed.Image;
import unnamed.Painter;
import unnamed.PluginLoader;

/**
 * Runs its frame loop through Runnable on the thread that loadGameData starts. Instance fields
 * hold this canvas's page, gesture and menu state. The public statics hold data read from /def and
 * the state of the current map, and the static helpers below work on them without needing an
 * instance.
 */
public final class GameCanvas extends Container implements Runnable {
  /**
   * Set by initMap to half the width and the full height of the marker icon. Marker positions
   * subtract these so the icon's bottom centre sits on the point it marks.
   */
  public static int originX;
  public static int originY;
  /**
   * Refreshed from Display on every paint and by resize; run waits while screenWidth is still 0.
   */
  public static int screenWidth;
  public static int screenHeight;
  public static boolean profilingEnabled = false;
  public static long lastFrameTime = 0L;
  public static MenuItem activeDragItem = null;
  /**
   * Filled by loadGameData from /def; applyRules replaces "$" in item text with the entry that an
   * item refers to.
   */
  public static String[] stringTable = null;
  public static byte[][] resourceBlobs = null;
  public static boolean dataInvalid = false;
  /**
   * Slots for loaded images, one per image in /def plus 10 spare. They are indexed through
   * imageIndex, not by the logical image number.
   */
  public static Image[] images = null;
  /**
   * The image arrays below are indexed by logical image number and filled by loadGameData.
   * imageIndex maps a number to its images slot, and imageTypes picks how loadImage scales the
   * image.
   */
  public static short[] imageIndex = null;
  public static short[] imageFlags = null;
  public static short[] imageExtra = null;
  public static short[] imageWidths = null;
  public static short[] imageHeights = null;
  public static byte[] imageTypes = null;
  /**
   * Per slot of images: imageDiscard slots are emptied by clearUnusedImages on each page load, and
   * imageCached slots are built through the two-argument Image constructor.
   */
  public static boolean[] imageDiscard = null;
  public static boolean[] imageCached = null;
  public static int itemOffsetX = 0;
  /**
   * Keyed by FontSpec object, so measureTitleOffset measures each distinct font once.
   */
  static Hashtable titleOffsetCache = new Hashtable();
  public static boolean paused = false;
  /**
   * One-shot switch: when it is false, pushPage skips recording the current page and then sets it
   * back to true.
   */
  public static boolean historyEnabled = true;
  /**
   * Number of frames run waits before repeating a held scroll key, once a scroll step has moved
   * the page.
   */
  public static int frameDelay = 2;
  /**
   * Stack of int arrays pushed by pushPage, either {pageId} or {pageId, scrollPos, focusIndex};
   * popPage removes the last one.
   */
  public static Vector history = new Vector();
  public static int fontId = 0;
  /**
   * Lower-cased by storeSetting. News and map records are kept only when their language field
   * equals it.
   */
  public static String language = "NULL";
  public static int startPageOne = -1;
  public static int startPageTwo = -1;
  public static int startPageThree = -1;
  public static int startPageFour = -1;
  public static Image waitIcon = null;
  public static Image statusIcon = null;
  public static Image shareIcon = null;
  public static Image menuIcon = null;
  public static Image mailIcon = null;
  public static Image gpsIcon = null;
  public static Image hereIcon = null;
  public static boolean multiTouch = false;
  public static boolean zoomSupported = false;
  public static boolean gotoSuppressed = false;
  public static int scaledWidth = 0;
  public static int scaledHeight = 0;
  public static boolean scaled = false;
  public static int savedPage = 0;
  public static String savedLanguage = "NULL";
  public static int savedFont = 0;
  /**
   * 0 on the first start; loadGameData then sets it to 1 and saves, and on later starts a value of
   * 1 makes the home page the start page.
   */
  public static int firstRunState = 0;
  /**
   * Set while applyRules searches; the pointer and key handlers and onShow do nothing while it is
   * true.
   */
  public static boolean busy = false;
  /**
   * Screens keyed by their page id written as a decimal string. loadPage reuses a screen found
   * here, and a focused item with params "CLEARFIND" makes pushPage start a new, empty table.
   */
  public static Hashtable pageCache = new Hashtable();
  public static boolean gpsAvailable = false;
  private static boolean locationChecked = false;
  /**
   * Key codes for the soft keys, chosen in the constructor from detectPlatform. The alternates
   * stay at -99999 unless a platform sets a second code.
   */
  public static int leftSoftKey = -6;
  public static int rightSoftKey = -7;
  public static int leftSoftKeyAlt = -99999;
  public static int rightSoftKeyAlt = -99999;
  private static boolean hasBacklight = false;
  public static int scrollY = 0;
  public static boolean reverseScroll = false;
  /**
   * Values set through storeSetting, keyed in lower case and read back by resolveTag for tags it
   * does not handle itself.
   */
  public static Hashtable settings = new Hashtable();
  public static Calendar calendar = Calendar.getInstance();
  public static int newsCategoryId = -1;
  public static int newsItemId = -1;
  private static String downloadStatus = "--";
  /**
   * The screen and geo bounds are set together by setBounds and define the linear mapping that
   * toScreenCoords uses from geographic values to map pixels.
   */
  public static int screenMinX = 0;
  public static int screenMinY = 0;
  public static int screenMaxX = 0;
  public static int screenMaxY = 0;
  public static int geoMinX = 0;
  public static int geoMinY = 0;
  public static int geoMaxX = 0;
  public static int geoMaxY = 0;
  /**
   * The map item that initMap last built. While it is null, GPS updates and zoom requests leave
   * the map alone.
   */
  public static MenuItem mapItem = null;
  /**
   * Slots in mapItem.sprite's arrays for the GPS marker, the selection marker and the
   * selected-point marker; initMap sets all three.
   */
  public static int gpsIndex = -1;
  public static int selectionIndex = -1;
  public static int userPointIndex = -1;
  public static boolean gpsEnabled = false;
  public static boolean selectionEnabled = false;
  /**
   * Last GPS marker position in layer coordinates. -9998 means no fix is shown; the same value
   * marks an unset position throughout this class.
   */
  public static int lastGpsX = -9998;
  public static int lastGpsY = -9998;
  /**
   * This group of ten-element arrays is indexed by MenuItem.mapIndex, so up to ten maps each keep
   * their own selection, categories, zoom, return page and saved scroll.
   */
  public static int[] selectionX = new int[10];
  public static int[] selectionY = new int[10];
  public static int[] selectionIcon = new int[10];
  public static boolean[] selectionGeographic = new boolean[10];
  public static boolean[] clearSelectionOnLeave = new boolean[10];
  public static boolean[] discardTrackOnLeave = new boolean[10];
  public static int[] mapPageIds = new int[10];
  /**
   * Category list per map. null includes every point; otherwise initMap keeps only points whose
   * icon field is in the list.
   */
  public static String[][] poiCategories = new String[10][];
  /**
   * Parsed by initMap from the map item's caption; point records refer to an icon by its position
   * in this array.
   */
  public static int[] iconCodes = null;
  public static int poiCount = 0;
  /**
   * Page to open from the selected point of each map, taken from the point's record. -1 means no
   * point gives one, which disables the GOTO menu entry.
   */
  public static int[] returnPageId = new int[10];
  public static int[] selectedPoi = new int[10];
  /**
   * Parallel per-point arrays that initMap builds with room for 100 entries. Only the first
   * poiCount entries are valid, and poiGeoX/poiGeoY hold -1 for points given in pixels.
   */
  public static String[] poiNames = null;
  public static String[] poiKinds = null;
  public static int[] poiX = null;
  public static int[] poiY = null;
  public static int[] poiGeoX = null;
  public static int[] poiGeoY = null;
  public static int[] poiWidth = null;
  public static int[] poiHeight = null;
  public static int[] poiLayerIndex = null;
  public static int[] poiIconCode = null;
  public static int[] poiPageLink = null;
  public static MenuItem mapTitleItem = null;
  /**
   * When set, only points whose kind field equals it are added to the map, whatever the category
   * lists say.
   */
  public static String filterKind = null;
  public static int[] pendingTapX = new int[10];
  public static int[] pendingTapY = new int[10];
  public static boolean[] externalZoomSet = new boolean[10];
  public static boolean zooming = false;
  /**
   * Zoom percentage queued by setPendingZoom; the run loop applies it after the frame's logic and
   * then resets it to -1.
   */
  public static int pendingZoom = -1;
  public static PluginLoader pluginLoader = new PluginLoader();
  public static boolean gpsFileChecked = false;
  public static boolean gpsFileExists = false;
  /**
   * zoomOutLimit and zoomInLimit are the targets of the zoom menu entries; minZoom and maxZoom
   * bound setZoomLevel.
   */
  public static int zoomOutLimit = 0;
  public static int zoomInLimit = 0;
  public static int minZoom = 0;
  public static int maxZoom = 0;
  /**
   * Zoom in percent per map. At 100, points are drawn at their stored positions; otherwise
   * positions are multiplied by value / 100 before they are compared with taps.
   */
  public static int[] zoomLevel = new int[10];
  /**
   * Geographic selection position that initMap keeps for updateGpsPosition to measure distance to;
   * -9998 means there is none.
   */
  public static int selectionGeoX = -9998;
  public static int selectionGeoY = 0;
  /**
   * initMap copies it into gotoSuppressed and then clears it, so it affects only the next map that
   * is built.
   */
  public static boolean pendingGoto = false;
  public static String distanceText = null;
  /**
   * Map scroll offsets and the selected point's kind, stored by navigate(-46) before it leaves a
   * map.
   */
  public static int[] savedX = new int[10];
  public static int[] savedY = new int[10];
  public static String[] savedName = new String[10];
  /**
   * loadPage turns pendingReturn into returnFromMap for the next page loaded. returnFromMap then
   * hides the GOTO entry and makes navigate(-46) return without acting.
   */
  public static boolean returnFromMap = false;
  public static boolean pendingReturn = false;
  long lastTouchTime;
  public int currentPage;
  public int pageCount;
  /**
   * 3 while waiting for the screen size, 0 on the splash screen, 2 while a page switch is pending
   * and 1 while a page is shown.
   */
  public int screenState = 3;
  /**
   * Frames spent in the current state. In state 1, its first five values drive the slide-in
   * animation in paint.
   */
  public int stateCounter = 0;
  public int backgroundIndex = -1;
  public int backgroundColor = 16777215;
  public Screen page = null;
  public int pageIndex = -1;
  /**
   * Byte offset of each page inside /def, indexed by page id and read from /map by loadGameData.
   */
  private int[] pageOffsets = null;
  private Image offscreenImage = null;
  private boolean offscreenUsed = false;
  /**
   * Key-repeat handshake with run: keyCode 1 scrolls down, 2 scrolls up, and values above 100 move
   * the map cursor in direction keyCode - 100. holdPending asks run to clear the key on its next
   * frame.
   */
  boolean inputReady = false;
  boolean holdPending = false;
  int keyCode = 0;
  DataInputStream dataStream = null;
  int pendingPage = 0;
  /**
   * Number of frames for which the run loop skips its page logic after a repeated scroll step.
   */
  long repeatCounter = 0L;
  /**
   * History entry that popPage takes and the next loadPage consumes to restore scroll and focus.
   */
  public int[] pendingRestore = null;
  /**
   * Pixels per frame that run adds to the page scroll. A quick swipe sets it, limited to ±50;
   * flingFrames counts the frames between decay steps.
   */
  int flingVelocity = 0;
  int flingFrames = 0;
  boolean interactive = false;
  boolean rimDevice = false;
  int panLimit = 0;
  private int savedPageOffset = 0;
  private int dragX = 0;
  private int dragY = 0;
  private int pressX = 0;
  private int pressY = 0;
  private boolean tapCandidate = false;
  public boolean flinging = false;
  private boolean pointerHeld = false;
  private long pressTime = 0L;
  private int downX = 0;
  private int downY = 0;
  public boolean panning = false;
  public boolean overWidget = false;
  public boolean sizeChanged = false;
  /**
   * Parallel arrays holding the open menu's rows, filled by showMenu.
   */
  public String[] menuLabels = new String[0];
  public String[] menuActions = new String[0];
  public boolean[] menuEnabled = new boolean[0];
  public FontSpec menuFont = FontSpec.create(0, 1, 0);
  public int menuPadding = 5;
  public int menuRowHeight = 5;
  public int menuHeight = 0;
  public int menuTop = 0;
  public int menuSelected = -1;
  public int menuScroll = 0;
  public int menuVisibleRows = 0;
  public boolean menuOpen = false;
  private int menuWidth = 0;
  private int menuTouchX = 0;
  private int menuTouchY = 0;
  private boolean menuDragged = false;
  /**
   * Row tapped in the open menu. While it is 0 or more, paint and runMenuAction treat it as the
   * selected row.
   */
  private int menuPending = -1;

  /**
   * Builds the canvas and loads the shared resources. Each step is wrapped separately, so one
   * failure does not skip the rest. The /def stream it opens is left open for loadGameData.
   */
  public GameCanvas() {
    System.out.println("Athene 5.2.96, Copyright (c) 2008 - 2011 Example Studio s.r.o.");
    String platform = MidletApp.platformProperty("microedition.platform");
    // When true, paint draws into an offscreen image and then copies it to the screen.
    if(platform != null && platform.toLowerCase().startsWith("rim")) {
      rimDevice = true;
    }

    try {
      // The zoom menu entries are offered only when this class can be loaded.
      Class.forName("com.symbian.gcf.NativeInputStream");
      zoomSupported = true;
    } catch (Exception e) {
    }

    try {
      // A failed load leaves this and the remaining icons null; initMap reads mailIcon's size to
      // place markers.
      waitIcon = Image.load("/ti/w");
      statusIcon = Image.load("/ti/st");
      shareIcon = Image.load("/ti/sh");
      mailIcon = Image.load("/ti/ma");
      menuIcon = Image.load("/ti/mn");
      gpsIcon = Image.load("/ti/gps");
      hereIcon = Image.load("/ti/here");
    } catch (Exception e) {
    }

    try {
      // Platform codes 4, 1 and 6 change the soft-key codes; any other code keeps -6 and -7.
      int platformType = detectPlatform();
      if(platformType == 4) {
        leftSoftKey = -1;
        rightSoftKey = -4;
      } else if(platformType == 1) {
        leftSoftKey = -21;
        leftSoftKeyAlt = 21;
        rightSoftKey = -22;
        rightSoftKeyAlt = 22;
      } else if(platformType == 6) {
        leftSoftKey = -201;
        rightSoftKey = -202;
      }

      hasBacklight = platformType == 7;
    } catch (Exception e) {
      try {
        leftSoftKey = -6;
        rightSoftKey = -7;
      } catch (Exception e2) {
      }
    }

    try {
      // Puts every per-map slot into its empty state: -9998 for positions, -1 for page and point
      // references, and zoom 100.
      for(int i = 0; i < 10; ++i) {
        selectionX[i] = -9998;
        selectionY[i] = -9998;
        mapPageIds[i] = -1;
        poiCategories[i] = null;
        returnPageId[i] = -1;
        selectedPoi[i] = -1;
        savedX[i] = -9998;
        savedY[i] = -9998;
        pendingTapX[i] = -9998;
        pendingTapY[i] = -9998;
        savedName[i] = null;
        zoomLevel[i] = 100;
      }
    } catch (Exception e) {
    }

    try {
      dataStream = new DataInputStream(MidletApp.openAssetStream("/def"));
      // The first short of /def is the image count. Ten extra slots follow it, matching the ten
      // spare entries that loadGameData adds to the image tables.
      images = new Image[dataStream.readShort() + 10];
    } catch (Exception e) {
    }

    try {
      FontSpec.createDefault().measureWidth("Test");
    } catch (Exception e) {
    }

  }

  /**
   * Returns the images slot for a logical image number, loading the image first when the slot is
   * empty, so callers draw images[loadImage(n)]. -1 comes back unchanged, and before loadGameData
   * has built the table every index gives -1. A failed load is printed and leaves the slot null,
   * but the slot number is still returned.
   */
  public static int loadImage(int index) {
    int imageId;
    if(index == -1) {
      imageId = index;
    } else if(imageIndex == null) {
      imageId = -1;
    } else {
      imageId = imageIndex[index];
      // Images whose type is above 1 are dropped and rebuilt on every call, so their size can
      // follow the current scaledWidth and scaledHeight.
      if(imageTypes[index] > 1 && images[imageId] != null) {
        images[imageId] = null;
      }

      if(images[imageId] == null) {
        try {
          // A slot marked as cached switches this image to type 9 for good, because imageTypes is
          // updated in place.
          if(imageCached[imageId]) {
            imageTypes[index] = 9;
          }

          if(imageTypes[index] == 1) {
            images[imageId] = Image.load("/i/" + imageId);
          } else if(imageTypes[index] == 9) {
            images[imageId] = new Image("/i/" + imageId, imageCached[imageId]);
          } else {
            Image source = Image.load("/i/" + imageId);
            int sourceWidth = source.getWidth();
            int sourceHeight = source.getHeight();
            // Type 7 passes the image through scaleImage at its own size.
            if(imageTypes[index] == 7) {
              int width = sourceWidth * 100 / 100;
              int height = sourceHeight * 100 / 100;
              images[imageId] = MapLayer.scaleImage(source, width, height, true);
              imageWidths[index] = (short)width;
              imageHeights[index] = (short)height;
            }

            // Types 2 and 4 double each side; the last argument to scaleImage is true only for
            // type 2. Example: a 30x20 source becomes 60x40, and both sizes are written back to
            // the table.
            if(imageTypes[index] == 2 || imageTypes[index] == 4) {
              int width = sourceWidth * 2;
              int height = sourceHeight * 2;
              source = MapLayer.scaleImage(source, width, height, imageTypes[index] == 2);
              images[imageId] = source;
              imageWidths[index] = (short)width;
              imageHeights[index] = (short)height;
            }

            // Type 3 halves each side with integer division, so a 31x21 source becomes 15x10.
            if(imageTypes[index] == 3) {
              int width = sourceWidth / 2;
              int height = sourceHeight / 2;
              Image scaledImage = MapLayer.scaleImage(source, width, height, true);
              images[imageId] = scaledImage;
              imageWidths[index] = (short)width;
              imageHeights[index] = (short)height;
            }

            if(imageTypes[index] == 5) {
              // Fit the image into the current box, limited to 80% of the screen height.
              Image loaded = Image.load("/i/" + imageId);
              int maxWidth = scaledWidth;
              int boxHeight = scaledHeight;
              int maxHeight = boxHeight > screenHeight * 80 / 100 ? screenHeight * 80 / 100 : boxHeight;
              // Example: a 200x400 box on a 480-pixel screen gives maxHeight min(400, 384) = 384.
              // A 400x300 image then has factor max(2.0, 0.78) = 2.0 and becomes 200x150. The
              // result replaces scaledWidth and scaledHeight and sets scaled.
              double factor = Math.max((double)loaded.getWidth() / maxWidth, (double)loaded.getHeight() / maxHeight);
              int width = (int)(loaded.getWidth() / factor);
              int height = (int)(loaded.getHeight() / factor);
              scaledWidth = width;
              scaledHeight = height;
              scaled = true;
              // Draws the loaded bitmap through a scale matrix into a new ARGB bitmap of exactly
              // the fitted size.
              Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
              Canvas canvas = new Canvas(bitmap);
              Matrix matrix = new Matrix();
              matrix.setScale(1.0F / (float)factor, 1.0F / (float)factor);
              System.out.println("SCALE: " + 1.0D / factor);
              matrix.postTranslate(0.0F, 0.0F);
              canvas.drawBitmap(loaded.getBitmap(), matrix, new Paint());
              images[imageId] = new Image(bitmap);
              imageWidths[index] = (short)scaledWidth;
              imageHeights[index] = (short)scaledHeight;
            }
          }
        } catch (Exception e) {
          System.out.println("Can't load: /i/" + imageId);
        }
      }
    }

    return imageId;
  }

  /**
   * Hands a command to the plugin loader together with the screen's items keyed by lower-cased
   * title; when items share a title, only the last one is kept. Returns whatever resolveCommand
   * gives, or -1 for a null command without touching the loader.
   */
  public static int findItemIndex(String command, Screen screen, MenuItem item) {
    if(command == null) {
      return -1;
    } else {
      Hashtable named = new Hashtable();
      Enumeration items = screen.items.elements();

      while(items.hasMoreElements()) {
        MenuItem current = (MenuItem)items.nextElement();
        if(current.title != null) {
          named.put(current.title.toLowerCase(), current);
        }
      }

      pluginLoader.init(named, item, screen);
      return pluginLoader.resolveCommand(command);
    }
  }

  /**
   * Returns how far text in this font must shift vertically to look centred. It is measured once
   * per font object and then served from titleOffsetCache. It draws "Tp" in black on a background
   * whose low (blue) byte is 255, then scans from both ends of the pixel buffer for the first
   * pixel whose blue byte is below 80.
   */
  public static int measureTitleOffset(FontSpec font) {
    Integer cached = (Integer)titleOffsetCache.get(font);
    int offset;
    if(cached == null) {
      // The measuring painter takes over Painter's shared canvas, so the screen's is given back
      // after, and no other thread draws meanwhile.
      synchronized(Painter.class) {
        Canvas screen = Painter.canvas;
        int width = font.measureWidth("Tp");
        int height = font.getHeight();
        Image image = Image.create(width, height);
        Painter painter = image.getPainter();
        painter.setColor(16711935);
        painter.setTextStyle(font);
        painter.fillRect(0, 0, width, height);
        painter.setColor(0);
        painter.drawText("Tp", 0, 0, 3);
        int[] pixels = new int[width * height];
        image.getPixels(pixels, width, 0, width, height);
        Painter.canvas = screen;
        int last = width * height - 1;
        int lastDark = -1;
        int firstDark = -1;

        // Scans from the front and the back in a single pass and stops once both ends have found a
        // dark pixel.
        for(int i = 0; i <= last; ++i) {
          if(firstDark == -1 && (pixels[i] & 255) < 80) {
            firstDark = i;
          }

          if(lastDark == -1 && (pixels[last - i] & 255) < 80) {
            lastDark = last - i;
          }

          if(firstDark != -1 && lastDark != -1) {
            break;
          }
        }

        // top is the row of the first dark pixel, and bottom counts the rows from the last dark
        // pixel to the image bottom. Example: height 20 with dark rows 2 to 13 gives top 2, bottom
        // 7 and offset (7 - 2) >> 1 = 2.
        int top = firstDark / width;
        int bottom = height - lastDark / width;
        offset = bottom - top >> 1;
        // Glyphs that sit below centre would give a negative shift; that case is clamped to 0.
        if(top > bottom) {
          offset = 0;
        }

        titleOffsetCache.put(font, new Integer(offset));
        return offset;
      }
    }

    offset = cached.intValue();
    return offset;
  }

  /**
   * Reads a short length and that many stored bytes, and XORs each byte with 170. It then puts the
   * two length bytes back in front so DataInputStream.readUTF can decode the result. Example:
   * length 3 gives a 5-byte buffer. Any exception, including a malformed encoding, returns null.
   */
  public static String readString(DataInputStream stream) {
    String result;
    try {
      short length = stream.readShort();
      byte[] buffer = new byte[length + 2];
      buffer[0] = (byte)(length >> 8);
      buffer[1] = (byte)length;

      for(int i = 0; i < length; ++i) {
        buffer[i + 2] = (byte)(stream.read() ^ 170);
      }

      DataInputStream decoded = new DataInputStream(new ByteArrayInputStream(buffer));
      result = decoded.readUTF();
      decoded.close();
    } catch (Exception e) {
      result = null;
    }

    return result;
  }

  /**
   * Tags are case-insensitive and read the clock afresh on every call. Unknown tags look up
   * settings and give "NULL" when absent. Example: at 09:05:07, "stamp" gives "090507" and
   * "etime" gives "0905".
   */
  public static String resolveTag(String tag) {
    String key = tag.toLowerCase();
    (calendar = Calendar.getInstance()).setTimeInMillis(MidletApp.now());
    String value;
    // The time fields come from HOUR_OF_DAY, so "stamp", "etime" and "hour24" use the 24-hour
    // clock.
    if(key.equals("stamp")) {
      value = MenuItem.padTwo(calendar.get(Calendar.HOUR_OF_DAY)) + MenuItem.padTwo(calendar.get(Calendar.MINUTE)) + MenuItem.padTwo(calendar.get(Calendar.SECOND));
    } else if(key.equals("etime")) {
      value = MenuItem.padTwo(calendar.get(Calendar.HOUR_OF_DAY)) + MenuItem.padTwo(calendar.get(Calendar.MINUTE));
    } else if(key.equals("edate")) {
      // Calendar months start at 0, hence the + 1, so March gives month "03". The whole value is
      // year, month and day digits, which loadNewsItems parses as one integer to compare date
      // ranges.
      value = calendar.get(Calendar.YEAR) + MenuItem.padTwo(calendar.get(Calendar.MONTH) + 1) + MenuItem.padTwo(calendar.get(Calendar.DAY_OF_MONTH));
    } else if(key.equals("day")) {
      value = MenuItem.padTwo(calendar.get(Calendar.DAY_OF_MONTH));
    } else if(key.equals("month")) {
      value = MenuItem.padTwo(calendar.get(Calendar.MONTH) + 1);
    } else if(key.equals("year")) {
      value = MenuItem.padTwo(calendar.get(Calendar.YEAR));
    } else if(key.equals("minute")) {
      value = MenuItem.padTwo(calendar.get(Calendar.MINUTE));
    } else if(key.equals("second")) {
      value = MenuItem.padTwo(calendar.get(Calendar.SECOND));
    } else if(key.equals("hour12")) {
      // HOUR runs from 0 to 11, so noon and midnight both give "00"; "houram" tells the two halves
      // apart.
      value = MenuItem.padTwo(calendar.get(Calendar.HOUR));
    } else if(key.equals("houram")) {
      value = calendar.get(Calendar.AM_PM) == Calendar.AM?"TRUE":"FALSE";
    } else if(key.equals("hour24")) {
      value = MenuItem.padTwo(calendar.get(Calendar.HOUR_OF_DAY));
    } else if(key.equals("wday")) {
      // Monday is 1, Sunday is 7.
      int weekday = calendar.get(Calendar.DAY_OF_WEEK);
      if(weekday == Calendar.MONDAY) {
        value = "1";
      } else if(weekday == Calendar.TUESDAY) {
        value = "2";
      } else if(weekday == Calendar.WEDNESDAY) {
        value = "3";
      } else if(weekday == Calendar.THURSDAY) {
        value = "4";
      } else if(weekday == Calendar.FRIDAY) {
        value = "5";
      } else if(weekday == Calendar.SATURDAY) {
        value = "6";
      } else if(weekday == Calendar.SUNDAY) {
        value = "7";
      } else {
        value = "0";
      }
    } else {
      // storeSetting stores keys in lower case, which matches the lower-cased tag here.
      String stored = (String)settings.get(key);
      value = stored == null?"NULL":stored;
    }

    return value;
  }

  /**
   * Records a pixel rectangle and the geographic rectangle it covers. The argument order mixes the
   * two: both minimum corners come first and both maximum corners after. toScreenCoords divides by
   * the geographic width and height, so equal edges make it return {-1, -1}.
   */
  public static void setBounds(int minX, int minY, int geoLeft, int geoTop, int maxX, int maxY, int geoRight, int geoBottom) {
    screenMinX = minX;
    screenMinY = minY;
    screenMaxX = maxX;
    screenMaxY = maxY;
    geoMinX = geoLeft;
    geoMinY = geoTop;
    geoMaxX = geoRight;
    geoMaxY = geoBottom;
  }

  /**
   * Selects the point of interest nearest a tap given in map content coordinates, then updates the
   * selected-point marker, the return page and the map title. An x of -9977 means y already holds
   * a point index. A tap that hits no point, or hits the point already selected, changes nothing,
   * and any exception is swallowed.
   */
  public static void selectNearestPoi(int x, int y, MenuItem item, Screen screen) {
    try {
      if(poiCount > 0) {
        int nearest;
        if(x != -9977) {
          int bestScore = 9999;
          nearest = -1;

          for(int i = 0; i < poiCount; ++i) {
            // Point positions are stored at zoom 100, so they are scaled to the map's current zoom
            // before measuring.
            int px = poiX[i] * zoomLevel[item.mapIndex] / 100;
            int py = poiY[i] * zoomLevel[item.mapIndex] / 100;
            int dx = Math.abs(x - px);
            // The tap is compared against a spot half a marker height above the point, near the
            // middle of a marker drawn above it.
            int dy = Math.abs(y - (py - (originY >> 1)));
            // A hit lies within half the marker width plus 10 pixels across (poiWidth holds the
            // half width) and within half the marker height plus 10 pixels vertically.
            if(dx < poiWidth[i] + 10 && dy < (poiHeight[i] >> 1) + 10) {
              // The score favours points that are close to the tap and in line with it. Example:
              // dx 6 and dy 4 give |6 - 4| + 12 + 8 = 22. The lowest score below the starting 9999
              // wins.
              int score = Math.abs(dx - dy) + (dx * 2 + dy * 2);
              if(score < bestScore) {
                bestScore = score;
                nearest = i;
              }
            }
          }
        } else {
          nearest = y;
        }

        if(nearest != -1 && nearest != selectedPoi[item.mapIndex]) {
          selectedPoi[item.mapIndex] = nearest;
          // The selected-point slot shows the point's icon through -2000 - code, a different id
          // range from the -1000 - code that initMap uses for the markers themselves.
          item.sprite.spriteIds[userPointIndex] = (short)(-2000 - iconCodes[poiIconCode[nearest]]);
          item.sprite.xs[userPointIndex] = (short)(poiX[nearest] - originX);
          item.sprite.ys[userPointIndex] = (short)(poiY[nearest] - originY);
          item.sprite.lastWidth = -1;
          item.sprite.setClip(screen);
          item.sprite.layout(item.width, item.height);
          // The return page becomes the point's link, which the GOTO menu entry and navigate(-46)
          // follow.
          returnPageId[item.mapIndex] = poiPageLink[nearest];
          if(mapTitleItem != null) {
            // A point with geographic coordinates, once a GPS fix has been seen, gets a second
            // title line with a distance placeholder and its coordinates as the target.
            if(poiGeoX[nearest] != -1 && gpsAvailable && poiGeoY[nearest] != -1) {
              mapTitleItem.text = "^" + poiNames[nearest] + "|~RPE0E0E0A~n.nnkm";
              mapTitleItem.lastUpdate = 0L;
              mapTitleItem.targetLongitude = poiGeoX[nearest];
              mapTitleItem.targetLatitude = poiGeoY[nearest];
            } else {
              mapTitleItem.text = "^" + poiNames[nearest];
            }

            // The title height is 44 on screens wider than 300 pixels and 20 otherwise.
            if(screenWidth > 300) {
              mapTitleItem.minHeight = 44;
            } else {
              mapTitleItem.minHeight = 20;
            }

            mapTitleItem.skipLayout = false;
            mapTitleItem.anchor = 3;
            mapTitleItem.sprite.xs[1] = 100;
            mapTitleItem.sprite.lastWidth = -1;
            mapTitleItem.refresh();
          }

          screen.updateMapPosition();
          screen.layoutDirty = true;
          screen.relayout();
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * Receives a position update, stores it in MidletApp and, on a map with GPS, moves the GPS
   * marker and recomputes distanceText. gpsAvailable is set on the first valid fix and is never
   * cleared here. An invalid update stores -1 for both coordinates and hides the marker.
   */
  public static void updateGpsPosition(int longitude, int latitude, boolean valid) {
    distanceText = null;
    if(valid) {
      gpsAvailable = true;
      MidletApp.gpsLongitude = longitude;
      MidletApp.gpsLatitude = latitude;
    } else {
      MidletApp.gpsLongitude = -1;
      MidletApp.gpsLatitude = -1;
    }

    if(mapItem != null && gpsEnabled) {
      if(!valid) {
        mapItem.sprite.ys[gpsIndex] = -9998;
        mapItem.sprite.xs[gpsIndex] = -9998;
        mapItem.sprite.lastWidth = -1;
        mapItem.sprite.layout(mapItem.width, mapItem.height);
        lastGpsY = -9998;
        lastGpsX = -9998;
      } else {
        // The asset check runs once per process, and gpsFileExists stays fixed after it.
        if(!gpsFileChecked) {
          java.io.InputStream rev = MidletApp.openAssetStream("/gps.rev");
          gpsFileExists = rev != null;
          try {
            if(rev != null) rev.close();
          } catch (IOException e) {
          }
          gpsFileChecked = true;
        }

        // The presence of /gps.rev swaps the order of the two coordinates.
        int first;
        int second;
        if(gpsFileExists) {
          first = latitude;
          second = longitude;
        } else {
          first = longitude;
          second = latitude;
        }

        // The marker slot holds layer coordinates, so the icon origin is subtracted here as for
        // every other marker.
        int[] point = toScreenCoords(first, second);
        mapItem.sprite.xs[gpsIndex] = (short)(point[0] - originX);
        mapItem.sprite.ys[gpsIndex] = (short)(point[1] - originY);
        lastGpsX = mapItem.sprite.xs[gpsIndex];
        lastGpsY = mapItem.sprite.ys[gpsIndex];
        mapItem.sprite.lastWidth = -1;
        mapItem.sprite.layout(mapItem.width, mapItem.height);
        int targetX;
        int targetY;
        // The target is the geographic selection, unless a point is selected, in which case the
        // point takes precedence. -1 means there is no target and no distance.
        if(selectionGeoX != -9998) {
          targetX = selectionGeoX;
          targetY = selectionGeoY;
        } else {
          targetY = -1;
          targetX = -1;
        }

        if(selectedPoi[mapItem.mapIndex] != -1) {
          int poi = selectedPoi[mapItem.mapIndex];
          targetX = poiGeoX[poi];
          targetY = poiGeoY[poi];
        }

        if(targetX != -1) {
          int distance = MidletApp.gpsLookupRaw(first, second, targetX, targetY);
          if(distance != -1) {
            // Distances over 1000 are shown in kilometres with two decimals; others are rounded
            // down to 10 m. Example: 12345 gives "12.34km", 1005 gives "1.00km" and 987 gives
            // "980m", while exactly 1000 gives "1000m".
            if(distance > 1000) {
              int kilometres = distance / 1000;
              String fraction = String.valueOf(distance % 1000 / 10);
              distanceText = kilometres + "." + (fraction.length() == 1?"0" + fraction:fraction) + "km";
            } else {
              distanceText = distance / 10 * 10 + "m";
            }
          }
        }
      }
    }
  }

  /**
   * Builds the news list on a screen from records in the stored "_sys_news" record, or from the
   * bundled files/news asset when none is stored. newsCategoryId and newsItemId pick the level:
   * with both at -1 it lists the categories and top-level items, a chosen category shows its
   * items, and a chosen item shows its full text. Entries are created from template items found by
   * title, and any failure while reading shows the "news_notfound" item instead.
   */
  public static void loadNewsItems(Screen screen) {
    Hashtable named = new Hashtable();
    Enumeration items = screen.items.elements();

    while(items.hasMoreElements()) {
      MenuItem item = (MenuItem)items.nextElement();
      if(item.title != null) {
        named.put(item.title.toLowerCase().trim(), item);
      }
    }

    MenuItem categoryTemplate = (MenuItem)named.get("news_category");
    MenuItem subtitleTemplate = (MenuItem)named.get("news_stitle");
    MenuItem itemTitleTemplate = (MenuItem)named.get("news_ititle");
    MenuItem itemDateTemplate = (MenuItem)named.get("news_idate");
    MenuItem itemTextTemplate = (MenuItem)named.get("news_itext");
    MenuItem itemButtonTemplate = (MenuItem)named.get("news_ibutton");
    MenuItem titleItem = (MenuItem)named.get("news_title");
    // Resets the header to its caption so that a name set on an earlier visit does not remain.
    titleItem.text = titleItem.caption;
    titleItem.refresh();
    byte[] news = MidletApp.loadRecord("_sys_news");
    if(news == null) {
      news = MidletApp.readAsset("files/news");
    }

    if(news == null) {
      MenuItem notFound = (MenuItem)named.get("news_notfound");
      notFound.skipLayout = false;
      notFound.refresh();
      screen.relayout();
    } else {
      // The title item's params name the news section that this screen shows.
      String section = titleItem.params;
      int categoryId = newsCategoryId;

      try {
        String parent;
        // Items are listed only when their parent field equals parent. That is empty at the top
        // level; at category level it becomes the selected category's name once that category's
        // record has been read.
        if(categoryId == -1) {
          parent = "";
        } else {
          parent = "---";
        }

        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(news));
        // Date ranges in the records are compared with today's "edate" digits as plain integers,
        // inclusive at both ends.
        int today = Integer.parseInt(resolveTag("edate"));
        // index counts every record whatever its kind, so category and item ids are record
        // positions in the news data.
        int index = 0;

        while(stream.available() != 0) {
          String[] parts = Screen.split(readString(stream), "~");
          // "q" records fill the DD, MM and YYYY placeholders of the update notice, but only at
          // the top level.
          if(parts[0].equals("q") && newsCategoryId == -1 && newsItemId == -1) {
            MenuItem updateItem = (MenuItem)named.get("news_update");
            updateItem.text = Screen.replaceAll(updateItem.text, "DD", parts[1]);
            updateItem.text = Screen.replaceAll(updateItem.text, "MM", parts[2]);
            updateItem.text = Screen.replaceAll(updateItem.text, "YYYY", parts[3]);
            updateItem.skipLayout = false;
            updateItem.refresh();
          }

          // Category fields are language, section, name, first day and last day. The record at the
          // chosen category's position renames the header and becomes the parent for later item
          // records.
          if(parts[0].equals("c") && parts[1].equals(language) && parts[2].equals(section)) {
            String name = parts[3];
            if(index == newsCategoryId) {
              titleItem.text = name;
              titleItem.refresh();
              parent = name;
            }

            if(newsCategoryId == -1 && newsItemId == -1) {
              int from = Integer.parseInt(parts[4]);
              int to = Integer.parseInt(parts[5]);
              if(from <= today && to >= today) {
                // Entry kind -37 with caption "index|stateSlot" identifies the category to open.
                MenuItem entry = new MenuItem(screen, "GEN", name, categoryTemplate, categoryTemplate);
                entry.kind = -37;
                entry.caption = index + "|" + screen.stateSlot;
              }
            }
          }

          // Item fields are kind, section, language, parent, first day, last day, then date or
          // label, title and text. Kind "ii" makes a subtitle entry that opens the item; any other
          // "i" kind shows its date, title and text inline.
          if(parts[0].charAt(0) == 'i' && parts[2].equals(language) && parts[1].equals(section) && parts[3].equals(parent)) {
            if(newsItemId == -1) {
              int from = Integer.parseInt(parts[4]);
              int to = Integer.parseInt(parts[5]);
              if(from <= today && to >= today) {
                if(parts[0].charAt(1) == 'i') {
                  // The label joins the date and the title with "|" when both are present, or uses
                  // whichever one is present.
                  String label = parts[6].trim();
                  if(parts[7].trim().length() > 0) {
                    if(label.length() > 0) {
                      label = label + "|";
                    }

                    label = label + parts[7];
                  }

                  MenuItem entry = new MenuItem(screen, "GEN", label, subtitleTemplate, subtitleTemplate);
                  entry.kind = -38;
                  entry.caption = index + "|" + screen.stateSlot;
                } else {
                  if(parts[6].trim().length() > 0) {
                    new MenuItem(screen, "GEN", parts[6], itemDateTemplate, itemDateTemplate);
                  }

                  if(parts[7].trim().length() > 0) {
                    new MenuItem(screen, "GEN", parts[7], itemTitleTemplate, itemDateTemplate);
                  }

                  addLinks(parts[8], screen, itemTextTemplate, itemDateTemplate, itemButtonTemplate);
                }
              }
            } else if(newsItemId == index) {
              // At item level only the chosen record is shown, with its title moved into the
              // header.
              titleItem.text = parts[7];
              titleItem.refresh();
              if(parts[6].trim().length() > 0) {
                new MenuItem(screen, "GEN", parts[6], itemDateTemplate, itemDateTemplate);
              }

              addLinks(parts[8], screen, itemTextTemplate, itemDateTemplate, itemButtonTemplate);
            }
          }

          ++index;
          if(stream.available() <= 0) {
            break;
          }
        }

        stream.close();
      } catch (Exception e) {
        MenuItem notFound = (MenuItem)named.get("news_notfound");
        notFound.skipLayout = false;
        notFound.refresh();
        screen.relayout();
        return;
      }

      screen.relayout();
      // Sets pendingFocus and pendingIndex to 0; these are the fields that downloadNews fills with
      // the saved scroll position and focus.
      screen.pendingFocus = 0;
      screen.pendingIndex = 0;
    }
  }

  /**
   * Downloads news from source.caption, showing a progress item meanwhile. Responses start with a
   * marker: one three-byte marker means error, another means no news, and a two-byte marker
   * precedes the payload, which is saved as "_sys_news". Result codes: 0 saved, 1 empty, 2 no
   * response, 3 shorter than three bytes, 4 error marker, 5 unknown.
   */
  public static void downloadNews(Screen screen, MenuItem source) {
    // Focus and scroll are kept so the page returns to the same place after the relayouts.
    int focus = screen.focusIndex;
    int scroll = screen.scrollPos;
    boolean saved = false;
    Hashtable named = new Hashtable();
    Enumeration items = screen.items.elements();

    while(items.hasMoreElements()) {
      MenuItem item = (MenuItem)items.nextElement();
      if(item.title != null) {
        named.put(item.title.toLowerCase().trim(), item);
      }
    }

    MenuItem button = (MenuItem)named.get("news_dl_button");
    MenuItem progress = (MenuItem)named.get("news_dl_progress");
    MenuItem connectionError = (MenuItem)named.get("news_dl_err_con");
    MenuItem dataError = (MenuItem)named.get("news_dl_err_dat");
    MenuItem empty = (MenuItem)named.get("news_dl_empty");
    // Swaps the download button for the progress item and flushes before the blocking download, so
    // the change is on screen while it runs.
    button.skipLayout = true;
    progress.skipLayout = false;
    button.refresh();
    progress.refresh();
    screen.relayout();
    flush();
    byte[] data = MidletApp.downloadUrl(source.caption);
    System.out.println("URL: " + source.caption);
    int result;
    if(data == null) {
      result = 2;
    } else if(data.length < 3) {
      result = 3;
    } else if(data[0] == 69 && data[1] == 82 && data[2] == 82) {
      result = 4;
    } else if(data[0] == 69 && data[1] == 77 && data[2] == 80) {
      result = 1;
    } else if(data[0] == 79 && data[1] == 75) {
      // Strips the two marker bytes and stores the rest for loadNewsItems; downloadStatus keeps
      // the marker.
      byte[] payload = new byte[data.length - 2];
      System.arraycopy(data, 2, payload, 0, payload.length);
      downloadStatus = new String(data, 0, 2);
      MidletApp.saveRecord("_sys_news", payload);
      saved = true;
      result = 0;
    } else {
      result = 5;
    }

    // Results 3 to 5 show the data error item; data is known to be non-null in these cases.
    if(result > 2) {
      downloadStatus = "ERR: " + result + ", " + new String(data, 0, Math.min(2, data.length));
      dataError.skipLayout = false;
      dataError.refresh();
    }

    if(result == 1) {
      empty.skipLayout = false;
      empty.refresh();
    }

    if(result == 2) {
      connectionError.skipLayout = false;
      connectionError.refresh();
    }

    button.skipLayout = false;
    progress.skipLayout = true;
    button.refresh();
    progress.refresh();
    screen.pendingFocus = scroll;
    screen.pendingIndex = focus;
    screen.relayout();
    // After a save, the same page is opened again at the top news level so the new records are
    // shown. Clearing historyEnabled makes pushPage skip the history entry.
    if(saved) {
      historyEnabled = false;
      newsCategoryId = -1;
      newsItemId = -1;
      MidletApp.loader.pushPage(screen.stateSlot);
    }

  }

  /**
   * Rebuilds the map's marker layer. It keeps the layer's existing markers, then appends the
   * points of interest from files/map<index>, the user-point marker, the GPS marker and, when an
   * input position exists for this map, the selection marker. Nothing happens when the item has no
   * data. At most 100 points may be included; one more ends reading through the caught exception,
   * before item.frameOps is assigned.
   */
  public static void initMap(MenuItem item, Screen screen) {
    if(item.caption != null) {
      // mapItem, the point arrays and the marker slot indices are shared static state, so only one
      // map is active at a time; clearMapState releases it.
      mapItem = item;
      poiNames = new String[100];
      poiKinds = new String[100];
      poiX = new int[100];
      poiY = new int[100];
      poiGeoX = new int[100];
      poiGeoY = new int[100];
      poiWidth = new int[100];
      poiHeight = new int[100];
      poiLayerIndex = new int[100];
      poiIconCode = new int[100];
      poiPageLink = new int[100];
      poiCount = 0;
      Enumeration items = screen.items.elements();

      // The last item titled "map_title" becomes the title that selectNearestPoi updates.
      while(items.hasMoreElements()) {
        MenuItem current = (MenuItem)items.nextElement();
        if(current.title != null && current.title.toLowerCase().equals("map_title")) {
          mapTitleItem = current;
        }
      }

      // item.caption is a "|"-separated list of icon codes. Point records refer to entries of this
      // list by position.
      String[] codes = Screen.split(item.caption, "|");
      if(item.sprite == null) {
        item.sprite = new MapLayer(screen);
      }

      // Markers already in the layer keep their slots at the front, and new entries are appended
      // after them.
      int count = item.sprite.count;
      int extra = 0;
      gpsEnabled = true;
      selectionEnabled = false;
      // A selection exists when this map's selectionX is not -9998.
      if(selectionX[item.mapIndex] != -9998) {
        selectionEnabled = true;
      }

      if(gpsEnabled) {
        extra = 1;
      }

      if(selectionEnabled) {
        ++extra;
      }

      // Room for up to 100 points of interest and the selection marker.
      extra += 101;
      iconCodes = new int[codes.length];

      for(int i = 0; i < codes.length; ++i) {
        iconCodes[i] = Integer.parseInt(codes[i]);
      }

      // Example: a layer with 4 entries and both GPS and selection enabled gets arrays of 4 + 103
      // slots, for 100 points, the selected-point marker, the GPS marker and the selection.
      short[] icons = new short[count + extra];
      byte[] anchors = new byte[count + extra];
      byte[] kinds = new byte[count + extra];
      short[] xs = new short[count + extra];
      short[] ys = new short[count + extra];
      byte[] flags = new byte[extra + count];
      if(item.sprite.count > 0) {
        System.arraycopy(item.sprite.spriteIds, 0, icons, 0, count);
        System.arraycopy(item.sprite.anchors, 0, anchors, 0, count);
        System.arraycopy(item.sprite.kinds, 0, kinds, 0, count);
        System.arraycopy(item.sprite.xs, 0, xs, 0, count);
        System.arraycopy(item.sprite.ys, 0, ys, 0, count);
        System.arraycopy(item.sprite.scaleModes, 0, flags, 0, count);
      }

      byte[] mapData = MidletApp.readAsset("files/map" + item.mapIndex);
      if(mapData != null) {
        try {
          DataInputStream stream = new DataInputStream(new ByteArrayInputStream(mapData));
          int[] tracks = null;

          while(stream.available() != 0) {
            String[] parts = Screen.split(readString(stream), "|");
            // Track records whose page id matches this map's entry in mapPageIds; they hold a
            // colour in hex, a geographic flag and coordinate pairs.
            if(parts[0].equals("t") && Integer.parseInt(parts[1]) == mapPageIds[item.mapIndex]) {
              int color = Integer.parseInt(parts[2], 16);
              boolean geographic = parts[3].equals("y");
              // Each pair of consecutive points becomes a segment of five ints: colour, x1, y1,
              // x2, y2. Example: three points give two segments and a 10-int array.
              int pointCount = (parts.length - 4) / 2;
              int[] segments = new int[(pointCount - 1) * 5];

              for(int segment = 0; segment < pointCount - 1; ++segment) {
                int base = segment * 2 + 4;
                int x1 = Integer.parseInt(parts[base]);
                int y1 = Integer.parseInt(parts[base + 1]);
                int x2 = Integer.parseInt(parts[base + 2]);
                int y2 = Integer.parseInt(parts[base + 3]);
                if(geographic) {
                  int[] start = toScreenCoords(x1, y1);
                  int[] end = toScreenCoords(x2, y2);
                  x1 = start[0];
                  y1 = start[1];
                  x2 = end[0];
                  y2 = end[1];
                }

                segments[segment * 5 + 0] = color;
                segments[segment * 5 + 1] = x1;
                segments[segment * 5 + 2] = y1;
                segments[segment * 5 + 3] = x2;
                segments[segment * 5 + 4] = y2;
              }

              // The segments of all matching track records are joined into one array for
              // item.frameOps.
              if(tracks != null) {
                int[] joined = new int[tracks.length + segments.length];
                System.arraycopy(tracks, 0, joined, 0, tracks.length);
                System.arraycopy(segments, 0, joined, tracks.length, segments.length);
                tracks = joined;
              } else {
                tracks = segments;
              }
            }

            // Point records hold language, icon index, kind, geographic flag, x, y, name and
            // linked page.
            if(parts[0].equals("p") && parts[1].equals(language)) {
              int iconIndex = Integer.parseInt(parts[2]);
              boolean include;
              if(poiCategories[item.mapIndex] == null) {
                include = true;
              } else {
                include = false;
              }

              if(!include) {
                for(int i = 0; i < poiCategories[item.mapIndex].length; ++i) {
                  // Category lists are compared with the icon index field as text.
                  if(poiCategories[item.mapIndex][i].equals(parts[2])) {
                    include = true;
                    break;
                  }
                }
              }

              if(filterKind != null) {
                include = false;
                if(filterKind.equals(parts[3])) {
                  include = true;
                }
              }

              if(include) {
                boolean geographic = parts[4].equals("y");
                int px = Integer.parseInt(parts[5]);
                int py = Integer.parseInt(parts[6]);
                if(geographic) {
                  int[] point = toScreenCoords(px, py);
                  px = point[0];
                  py = point[1];
                }

                // Markers use -1000 minus the icon code. They are offset by half the marker width
                // and its full height so the icon's bottom centre sits on the point.
                icons[count] = (short)(-1000 - (short)iconCodes[iconIndex]);
                int halfWidth = mailIcon.getWidth() >> 1;
                int markerHeight = mailIcon.getHeight();
                anchors[count] = 1;
                kinds[count] = 99;
                xs[count] = (short)(px - halfWidth);
                ys[count] = (short)(py - markerHeight);
                flags[count] = 0;
                poiNames[poiCount] = parts[7];
                poiGeoX[poiCount] = -1;
                poiGeoY[poiCount] = -1;
                if(geographic) {
                  // The raw geographic values are kept for distance measuring; points given in
                  // pixels keep -1.
                  poiGeoX[poiCount] = Integer.parseInt(parts[5]);
                  poiGeoY[poiCount] = Integer.parseInt(parts[6]);
                }

                poiX[poiCount] = px;
                poiY[poiCount] = py;
                poiWidth[poiCount] = halfWidth;
                poiHeight[poiCount] = markerHeight;
                // Links the point to its marker slot in the layer.
                poiLayerIndex[poiCount] = count;
                poiIconCode[poiCount] = iconIndex;
                poiPageLink[poiCount] = Integer.parseInt(parts[8]);
                poiKinds[poiCount] = parts[3].toUpperCase();
                ++count;
                ++poiCount;
              }
            }

            if(stream.available() <= 0) {
              break;
            }
          }

          item.frameOps = tracks;
          stream.close();
        } catch (Exception e) {
        }
      }

      gotoSuppressed = pendingGoto;
      pendingGoto = false;
      // The selected-point marker starts hidden at -9998 and is placed later by selectNearestPoi.
      userPointIndex = count;
      originX = mailIcon.getWidth() >> 1;
      originY = mailIcon.getHeight();
      icons[count] = -2999;
      anchors[count] = 1;
      kinds[count] = 99;
      ys[count] = -9998;
      xs[count] = -9998;
      flags[count] = 0;
      ++count;
      if(gpsEnabled) {
        // The GPS marker also starts hidden, until updateGpsPosition receives a valid fix.
        gpsIndex = count;
        icons[count] = -2997;
        anchors[count] = 1;
        kinds[count] = 99;
        ys[count] = -9998;
        xs[count] = -9998;
        flags[count] = 0;
        ++count;
      }

      // selectionX and selectionY of this map hold the selection position. With selectionGeographic
      // set they are geographic and are converted here.
      selectionGeoX = -9998;
      if(selectionEnabled && selectionX[item.mapIndex] != -9998) {
        if(selectionGeographic[item.mapIndex]) {
          System.out.println("INPUT: " + selectionX[item.mapIndex] + "x" + selectionY[item.mapIndex]);
          int[] point = toScreenCoords(selectionX[item.mapIndex], selectionY[item.mapIndex]);
          selectionGeoX = selectionX[item.mapIndex];
          selectionGeoY = selectionY[item.mapIndex];
          System.out.println("C2: " + point[0] + "x" + point[1]);
          selectionX[item.mapIndex] = point[0];
          selectionY[item.mapIndex] = point[1];
        }

        selectionIndex = count;
        // Without an icon for the selection, the slot uses -3000; otherwise the selection shows
        // its icon through -2000 minus its code.
        if(selectionIcon[item.mapIndex] == -1) {
          icons[count] = -3000;
        } else {
          icons[count] = (short)(-2000 - iconCodes[selectionIcon[item.mapIndex]]);
        }

        anchors[count] = 1;
        kinds[count] = 99;
        xs[count] = (short)(selectionX[item.mapIndex] - originX);
        ys[count] = (short)(selectionY[item.mapIndex] - originY);
        flags[count] = 0;
        // Puts back the values from before conversion, so a later call converts from the
        // geographic input again. Pixel input was not converted and stays as it is.
        if(selectionGeographic[item.mapIndex]) {
          selectionX[item.mapIndex] = selectionGeoX;
          selectionY[item.mapIndex] = selectionGeoY;
        }
        ++count;
      }

      // The new arrays replace the layer's arrays in one step, followed by a relayout at the
      // item's size.
      item.sprite.count = count;
      item.sprite.spriteIds = icons;
      item.sprite.anchors = anchors;
      item.sprite.kinds = kinds;
      item.sprite.xs = xs;
      item.sprite.ys = ys;
      item.sprite.scaleModes = flags;
      item.sprite.lastWidth = -1;
      item.sprite.setClip(screen);
      item.sprite.layout(item.width, item.height);
    }
  }

  /**
   * Turns a "|"-separated list of text and link entries into items under parent. An entry without
   * "#" becomes a text item. "_WEB", "_CALL" and "_EMAIL" entries take a label and one value, and
   * "_SMS" entries take a label and two values joined with "|" as the caption; each becomes a
   * button, "_EMAIL" as a web button with a "mailto:" caption. Other "#" entries add nothing, and
   * only the last created item is refreshed.
   */
  private static void addLinks(String links, Screen screen, MenuItem textTemplate, MenuItem parent, MenuItem buttonTemplate) {
    MenuItem last = null;
    String[] entries = Screen.split(links, "|");

    for(int i = 0; i < entries.length; ++i) {
      String[] parts = Screen.split(entries[i], "#");
      if(parts.length == 1) {
        last = new MenuItem(screen, "GEN", entries[i], textTemplate, parent);
      } else {
        System.out.println("Adding: " + parts[0]);
        if(parts[0].equals("_WEB")) {
          last = new MenuItem(screen, "GEN", parts[1], buttonTemplate, parent);
          last.kind = -11;
          last.caption = parts[2];
        }

        if(parts[0].equals("_SMS")) {
          last = new MenuItem(screen, "GEN", parts[1], buttonTemplate, parent);
          last.kind = -10;
          last.caption = parts[2] + "|" + parts[3];
        }

        if(parts[0].equals("_CALL")) {
          last = new MenuItem(screen, "GEN", parts[1], buttonTemplate, parent);
          last.kind = -14;
          last.caption = parts[2];
        }

        if(parts[0].equals("_EMAIL")) {
          last = new MenuItem(screen, "GEN", parts[1], buttonTemplate, parent);
          last.kind = -11;
          last.caption = "mailto:" + parts[2];
        }
      }
    }

    if(last != null) {
      last.refresh();
    }
  }

  /**
   * Reads three bytes: the first is the low byte, and the next two form the high 16 bits in
   * big-endian order. Example: 0x01 0x02 0x03 gives 1 + (0x0203 << 8) = 131841.
   */
  public static int readValue(DataInputStream stream) throws IOException {
    return stream.readUnsignedByte() + (stream.readUnsignedShort() << 8);
  }

  /**
   * Writes the "_sys_data" record in the order that loadGameData reads it back: page, language,
   * font, first-run state and the paused flag. Errors are ignored, so a failed save leaves the
   * previous record in place.
   */
  public static void saveData() {
    try {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream stream = new DataOutputStream(buffer);
      stream.writeShort(savedPage);
      stream.writeUTF(savedLanguage);
      stream.writeByte(savedFont);
      stream.writeByte(firstRunState);
      stream.writeBoolean(MidletApp.paused);
      MidletApp.saveRecord("_sys_data", buffer.toByteArray());
      stream.close();
      System.out.println("Saved: " + savedPage + "/" + savedFont + "/" + savedLanguage + "/" + firstRunState);
    } catch (Exception e) {
    }
  }

  /**
   * Runs a command string whose first three characters, upper-cased, pick its kind; shorter
   * strings throw. "_G=" opens the page with that number directly. Other prefixes build a
   * throwaway item whose kind stands for the action and let the current page activate it, pushing
   * the page id it returns unless that is -1. An unknown prefix keeps kind 99999 and does nothing.
   */
  public static void runCommand(String command) {
    System.out.println("EXECUTING: " + command);
    String prefix = command.toUpperCase().substring(0, 3);
    if(prefix.equals("_G=")) {
      MidletApp.loader.pushPage(Integer.parseInt(command.substring(3)));
    } else {
      MenuItem item = new MenuItem(MidletApp.loader.page, "S", "S");
      item.kind = 99999;
      item.caption = command.substring(3);
      if(prefix.equals("_N=")) {
        item.kind = -48;
        // In "_N=" commands ';' stands for ',', and in "_W=" commands it stands for ':'.
        item.caption = command.substring(3).replace(';', ',');
      }

      // "_H=" takes the item kind directly from the number given and sets params to "NOBACK".
      if(prefix.equals("_H=")) {
        item.kind = Integer.parseInt(command.substring(3));
        item.params = "NOBACK";
      }

      if(prefix.equals("_W=")) {
        item.kind = -11;
        item.caption = command.substring(3).replace(';', ':');
      }

      if(prefix.equals("_C=")) {
        item.kind = -14;
      }

      if(prefix.equals("_E=")) {
        item.kind = -11;
        item.caption = "mailto:" + command.substring(3);
      }

      if(prefix.equals("_M=")) {
        item.kind = -47;
      }

      if(prefix.equals("_S=")) {
        item.kind = -45;
      }

      if(item.kind != 99999) {
        int target = MidletApp.loader.page.activateItem(item, true);
        if(target != -1) {
          MidletApp.loader.pushPage(target);
        }
      }
    }
  }

  /**
   * Keys are stored in lower case. "font" also updates fontId, and "lang" updates language in
   * lower case, while settings keeps the value as given. A non-numeric font value throws before
   * anything is stored.
   */
  public static void storeSetting(String name, String value) {
    String key = name.toLowerCase();
    if(key.equals("font")) {
      fontId = Integer.parseInt(value);
    }

    if(key.equals("lang")) {
      language = value.toLowerCase();
    }

    settings.put(key, value);
  }

  /**
   * Releases the active map. Its return page and selected point are cleared, and the point arrays
   * and marker state are dropped, so later GPS updates and zoom requests no longer touch it.
   */
  public static void clearMapState() {
    if(mapItem != null) {
      returnPageId[mapItem.mapIndex] = -1;
      selectedPoi[mapItem.mapIndex] = -1;
    }

    distanceText = null;
    mapItem = null;
    gpsEnabled = false;
    selectionEnabled = false;
    poiNames = null;
    poiKinds = null;
    poiX = null;
    poiY = null;
    poiGeoX = null;
    poiGeoY = null;
    poiWidth = null;
    poiHeight = null;
    poiLayerIndex = null;
    poiIconCode = null;
    poiPageLink = null;
    mapTitleItem = null;
    poiCount = 0;
    lastGpsY = -9998;
    lastGpsX = -9998;
  }

  /**
   * Maps a geographic point linearly into the pixel rectangle from setBounds, holding the scale in
   * 1/100000 steps to stay in int arithmetic. Example: geo 0..1000 onto pixels 0..500 gives scaleX
   * 50000, so x 300 maps to 150. A zero-size geographic range throws, and the method returns {-1,
   * -1}.
   */
  public static int[] toScreenCoords(int x, int y) {
    int[] point;
    try {
      int dx = x - geoMinX;
      int geoWidth = geoMaxX - geoMinX;
      int scaleX = (screenMaxX - screenMinX) * 100000 / geoWidth;
      int screenX = dx * scaleX / 100000 + screenMinX;
      int dy = y - geoMinY;
      int geoHeight = geoMaxY - geoMinY;
      int scaleY = (screenMaxY - screenMinY) * 100000 / geoHeight;
      point = new int[]{screenX, dy * scaleY / 100000 + screenMinY};
    } catch (Exception e) {
      point = new int[]{-1, -1};
    }

    return point;
  }

  /**
   * Finds the item of kind -17 under a screen point. Each item's top is its posY minus the page
   * scroll, plus the view top and the bottoms of the non-centered items before it, the same sum
   * that onPointerReleased uses. The hit's top is stored in drawOffset.
   */
  private MenuItem findDragItem(int x, int y) {
    if(this.page == null) {
      return null;
    } else {
      Enumeration items = this.page.items.elements();
      int offset = 0;

      while(items.hasMoreElements()) {
        MenuItem item = (MenuItem)items.nextElement();
        if(item.kind == -17) {
          int top = item.posY - this.page.scrollPos + this.page.viewY + offset;
          if(x >= item.posX && x <= item.posX + item.width && y >= top && y <= item.height + top) {
            item.drawOffset = top;
            return item;
          }
        }

        offset = !item.centered?item.getBottom() + offset:offset;
      }

      return null;
    }
  }

  /**
   * Clamps the request to minZoom..maxZoom and queues it only when it differs from the current
   * map's zoom. Nothing happens without an active map.
   */
  public static void setZoomLevel(int zoom) {
    try {
      if(mapItem != null) {
        if(zoom < minZoom) {
          zoom = minZoom;
        }

        if(zoom > maxZoom) {
          zoom = maxZoom;
        }

        if(zoom != zoomLevel[mapItem.mapIndex]) {
          setPendingZoom(zoom);
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * Empties the slots that loadGameData marked as discardable, so they are loaded again on next
   * use. imageDiscard must have been built with the same length as images.
   */
  private static void clearUnusedImages() {
    for(int i = 0; i < images.length; ++i) {
      if(imageDiscard[i]) {
        images[i] = null;
      }
    }

  }

  private static void setPendingZoom(int zoom) {
    try {
      if(mapItem != null) {
        pendingZoom = zoom;
      }
    } catch (Exception e) {
    }
  }

  /**
   * Returns a device code from the platform property and from which optional classes can be
   * loaded, stopping at the first match. The constructor acts on codes 1, 4 and 6 for the soft
   * keys and on 7 for hasBacklight; 7 is also the result when no probe matches.
   */
  private static int detectPlatform() {
    try {
      String platform = System.getProperty("microedition.platform");
      if(platform.indexOf("Nokia") != -1) {
        return 2;
      }

      if(platform.indexOf("SonyEricsson") != -1) {
        return 3;
      }
    } catch (Throwable t) {
    }

    try {
      Class.forName("com.samsung.util.Vibration");
      return 5;
    } catch (Throwable t) {
    }

    try {
      Class.forName("com.motorola.multimedia.Vibrator");
      return 1;
    } catch (Throwable t) {
    }

    try {
      Class.forName("com.motorola.graphics.j3d.Effect3D");
      return 1;
    } catch (Throwable t) {
    }

    try {
      Class.forName("com.motorola.multimedia.Lighting");
      return 1;
    } catch (Throwable t) {
    }

    try {
      Class.forName("com.motorola.multimedia.FunLight");
      return 1;
    } catch (Throwable t) {
    }

    try {
      if("".toUpperCase().indexOf("SOFT") >= 0) {
        return 1;
      }
    } catch (Throwable t) {
      try {
        if("".toUpperCase().indexOf("SOFT") >= 0) {
          return 1;
        }
      } catch (Throwable t2) {
        try {
          if("".toUpperCase().indexOf("SOFT") >= 0) {
            return 1;
          }
        } catch (Throwable t3) {
        }
      }
    }

    try {
      Class.forName("com.siemens.mp.io.File");
      return 4;
    } catch (Throwable t) {
    }

    try {
      Class.forName("mmpp.media.MediaPlayer");
      return 6;
    } catch (Throwable t) {
    }

    try {
      Class.forName("mmpp.phone.Phone");
      return 6;
    } catch (Throwable t) {
    }

    try {
      Class.forName("mmpp.lang.MathFP");
      return 6;
    } catch (Throwable t) {
    }

    int result;
    try {
      Class.forName("mmpp.media.BackLight");
      result = 6;
    } catch (Throwable t) {
      result = 7;
    }

    return result;
  }

  /**
   * Returns the first item of kind -17 on the page, or null; loadPage stores it in activeDragItem
   * for key control.
   */
  private MenuItem findOverlayItem() {
    if(this.page != null) {
      Enumeration items = this.page.items.elements();

      MenuItem item;
      do {
        if(!items.hasMoreElements()) {
          return null;
        }

        item = (MenuItem)items.nextElement();
      } while(item.kind != -17);

      return item;
    } else {
      return null;
    }
  }

  /**
   * Runs the selected row, or the tapped one held in menuPending, and closes the menu. A disabled
   * row leaves the menu open.
   */
  private void runMenuAction() {
    if(this.menuPending >= 0) {
      this.menuSelected = this.menuPending;
    }

    this.menuPending = -1;
    if(this.menuSelected >= 0 && this.menuEnabled[this.menuSelected]) {
      this.menuOpen = false;
      String action = this.menuActions[this.menuSelected];
      if(action.equals("GOTO")) {
        this.navigate(-46);
      } else if(action.equals("ZOOMIN")) {
        // Zoom steps pass through 100: below 100, ZOOMIN goes to 100, and at 100 or above it goes
        // to zoomInLimit; ZOOMOUT mirrors this. Example: at 60, ZOOMIN gives 100, and a second
        // ZOOMIN gives zoomInLimit.
        if(zoomLevel[mapItem.mapIndex] < 100) {
          setPendingZoom(100);
        } else {
          setPendingZoom(zoomInLimit);
        }
      } else if(action.equals("ZOOMOUT")) {
        if(zoomLevel[mapItem.mapIndex] > 100) {
          setPendingZoom(100);
        } else {
          setPendingZoom(zoomOutLimit);
        }
      } else if(action.equals("MYPOS")) {
        if(MidletApp.gpsLongitude != -1 && MidletApp.gpsLatitude != -1) {
          // The coordinates are swapped the same way as in updateGpsPosition when /gps.rev exists,
          // then scaled by the zoom.
          int[] position = toScreenCoords(gpsFileExists ? MidletApp.gpsLatitude : MidletApp.gpsLongitude, gpsFileExists ? MidletApp.gpsLongitude : MidletApp.gpsLatitude);
          position[0] = position[0] * zoomLevel[mapItem.mapIndex] / 100;
          position[1] = position[1] * zoomLevel[mapItem.mapIndex] / 100;
          // Only a position inside the map view moves the map; the view is centred on it and the
          // cursor placed there.
          if(position[0] > 0 && position[1] > 0 && position[0] < mapItem.viewWidth && position[1] < mapItem.viewHeight) {
            mapItem.scrollX = position[0] - (mapItem.width >> 1);
            mapItem.scrollY = position[1] - (mapItem.height >> 1);
            mapItem.cursorX = position[0];
            mapItem.cursorY = position[1];
            mapItem.moveCursor(-1, false);
          }
        }
      } else if(action.equals("SELPOI")) {
        int poi = selectedPoi[mapItem.mapIndex];
        int x;
        int y;
        if(poi != -1) {
          x = poiX[poi];
          y = poiY[poi];
        } else if(selectionX[mapItem.mapIndex] > -9000) {
          // A selection counts as set when its value is above -9000, that is, not -9998.
          int[] point = toScreenCoords(selectionX[mapItem.mapIndex], selectionY[mapItem.mapIndex]);
          x = point[0];
          y = point[1];
        } else {
          y = 0;
          x = -1;
        }

        if(x >= 0) {
          int zoomedX = x * zoomLevel[mapItem.mapIndex] / 100;
          int zoomedY = y * zoomLevel[mapItem.mapIndex] / 100;
          mapItem.scrollX = zoomedX - (mapItem.width >> 1);
          mapItem.scrollY = zoomedY - (mapItem.height >> 1);
          mapItem.cursorX = zoomedX;
          mapItem.cursorY = zoomedY;
          mapItem.moveCursor(-1, false);
        }
      } else {
        // Any other action is a command string for runCommand.
        runCommand(action);
      }
    }

  }

  /**
   * Sizes the menu to sit between the page header and footer, resting on the footer. Rows are 34
   * pixels plus the font height, and rows are dropped until they fit. Example: screen 480, viewY
   * 40, footer 50, rows of 50 and 9 labels leave 390 pixels, so 7 rows (350) fit and menuTop
   * becomes 40 + (440 - 350 - 50) = 80. The width is that of the widest label.
   */
  private void layoutMenu() {
    int available = screenHeight;
    int bottom;
    int top;
    if(this.page != null) {
      bottom = this.page.footerHeight;
      top = this.page.viewY;
      available -= this.page.viewY;
    } else {
      bottom = 0;
      top = 0;
    }

    this.menuPadding = 34;
    this.menuRowHeight = this.menuPadding + this.menuFont.getHeight();
    this.menuVisibleRows = this.menuLabels.length;

    do {
      this.menuHeight = this.menuVisibleRows * this.menuRowHeight;
      if(this.menuHeight > available - bottom) {
        --this.menuVisibleRows;
      }
    } while(this.menuHeight > available - bottom);

    this.menuTop = top + (available - this.menuHeight - bottom);
    this.menuWidth = 0;

    for(int i = 0; i < this.menuLabels.length; ++i) {
      int labelWidth = this.menuFont.measureWidth(this.menuLabels[i]);
      if(labelWidth > this.menuWidth) {
        this.menuWidth = labelWidth;
      }
    }

    this.clampMenuScroll();
  }

  /**
   * Scrolls just enough to show the selected row. Example: rows of 50, height 350, row 8: its top
   * is 400 and it ends at 450, past 350, so menuScroll becomes 400 - 350 + 50 = 100.
   */
  private void clampMenuScroll() {
    if(this.menuSelected != -1) {
      int rowTop = this.menuSelected * this.menuRowHeight;
      if(this.menuRowHeight + rowTop >= this.menuHeight + this.menuScroll) {
        this.menuScroll = rowTop - this.menuHeight + this.menuRowHeight;
      }

      if(rowTop < this.menuScroll) {
        this.menuScroll = rowTop;
      }
    }
  }

  /**
   * Reads the rest of /def after the constructor's image count, in a fixed order that must match
   * the asset: strings, resource blobs, background, profiling flag, two header texts, image flags,
   * the image table, start pages and page count. It then applies the saved "_sys_data" record,
   * reads page offsets from /map and starts the frame loop. A read error stops reading, but the
   * thread is still started.
   */
  public final void loadGameData() {
    if(this.dataStream != null) {
      try {
        byte stringCount = this.dataStream.readByte();
        stringTable = new String[stringCount];

        for(int i = 0; i < stringCount; ++i) {
          stringTable[i] = readString(this.dataStream);
        }

        byte blobCount = this.dataStream.readByte();
        resourceBlobs = new byte[blobCount][];

        for(int i = 0; i < blobCount; ++i) {
          short blobLength = this.dataStream.readShort();
          resourceBlobs[i] = new byte[blobLength];

          for(int j = 0; j < blobLength; ++j) {
            resourceBlobs[i][j] = (byte)this.dataStream.read();
          }
        }

        this.backgroundIndex = this.dataStream.readShort();
        this.backgroundColor = this.dataStream.readInt();
        profilingEnabled = this.dataStream.readByte() == 1;
        // A header text that differs sets dataInvalid, so run never enters its main loop and
        // exits.
        if(!this.dataStream.readUTF().equals("Athene Platform 5.0")) {
          dataInvalid = true;
        }

        if(!this.dataStream.readUTF().equals("Copyright (c) 2009 - 2011 Example Studio s.r.o.")) {
          dataInvalid = true;
        }

        imageDiscard = new boolean[images.length];
        imageCached = new boolean[images.length];

        // The last ten slots are the constructor's spare ones and are not in the asset. A discard
        // flag is followed by a cached flag only when the discard flag is set.
        for(int i = 0; i < imageDiscard.length - 10; ++i) {
          imageDiscard[i] = this.dataStream.readBoolean();
          if(imageDiscard[i]) {
            imageCached[i] = this.dataStream.readBoolean();
          }
        }

        int imageCount = this.dataStream.readShort() + 10;
        imageIndex = new short[imageCount];
        imageFlags = new short[imageCount];
        imageExtra = new short[imageCount];
        imageWidths = new short[imageCount];
        imageHeights = new short[imageCount];
        imageTypes = new byte[imageCount];

        for(int i = 0; i < imageCount - 10; ++i) {
          imageIndex[i] = this.dataStream.readShort();
          imageTypes[i] = this.dataStream.readByte();
          imageWidths[i] = this.dataStream.readShort();
          imageHeights[i] = this.dataStream.readShort();
          imageFlags[i] = this.dataStream.readShort();
          // A negative flags value means no extra short follows, and both are then stored as 0.
          if(imageFlags[i] >= 0) {
            imageExtra[i] = this.dataStream.readShort();
          } else {
            imageFlags[i] = 0;
            imageExtra[i] = 0;
          }
        }

        clearUnusedImages();
        loadImage(this.backgroundIndex);
        // Candidate start pages; -1 means a page does not exist.
        this.currentPage = this.dataStream.readShort();
        short languagePage = this.dataStream.readShort();
        short introPage = this.dataStream.readShort();
        short homePage = this.dataStream.readShort();
        startPageOne = this.dataStream.readShort();
        startPageTwo = this.dataStream.readShort();
        startPageThree = this.dataStream.readShort();
        startPageFour = this.dataStream.readShort();
        this.pageCount = this.dataStream.readShort();
        language = readString(this.dataStream);
        // Defaults for the saved state, used when no record exists yet.
        savedPage = this.currentPage;
        savedLanguage = language;
        savedFont = 0;
        firstRunState = 0;
        MidletApp.paused = false;
        byte[] saved = MidletApp.loadRecord("_sys_data");
        if(saved != null) {
          DataInputStream stream = new DataInputStream(new ByteArrayInputStream(saved));
          savedPage = stream.readShort();
          savedLanguage = stream.readUTF();
          savedFont = stream.readByte();
          firstRunState = stream.readByte();

          // The paused flag is read separately, so a record without it loads with paused false.
          try {
            MidletApp.paused = stream.readBoolean();
          } catch (Exception e) {
            MidletApp.paused = false;
          }

          stream.close();
          this.currentPage = savedPage;
          language = savedLanguage;
          fontId = savedFont;
        }

        // Later checks win: the language page when the language is still "NULL", else the home
        // page after the first run, else the intro page, else the saved page. Example: on a second
        // start with both an intro and a home page, firstRunState is 1, so the home page is used.
        if(introPage != -1) {
          this.currentPage = introPage;
        }

        if(firstRunState == 1 && homePage != -1) {
          this.currentPage = homePage;
        }

        if(savedLanguage.equals("NULL") && languagePage != -1) {
          this.currentPage = languagePage;
        }

        storeSetting("LANG", language);
        if(this.currentPage == homePage) {
          Screen.firstLoad = false;
        }

        if(homePage == -1 && introPage == -1 && languagePage == -1) {
          Screen.firstLoad = false;
        }

        this.dataStream.close();
        // The first run sets firstRunState to 1 and saves at once, so the next start goes to the
        // home page.
        if(firstRunState == 0) {
          firstRunState = 1;
          saveData();
        }

        DataInputStream mapStream = new DataInputStream(MidletApp.openAssetStream("/map"));
        this.pageOffsets = new int[this.pageCount];

        // /map holds pageCount pairs of page id and offset, and every id must be below pageCount.
        for(int i = 0; i < this.pageCount; ++i) {
          short pageId = mapStream.readShort();
          this.pageOffsets[pageId] = mapStream.readInt();
        }

        mapStream.close();
      } catch (Exception e) {
      }

      (new Thread(this)).start();
    }

  }

  /**
   * Starts a gesture. With the menu open, it only records the point for drag detection. On the
   * splash screen any touch opens the start page, and on an interactive page it records the press
   * for the tap, drag and fling checks. A press during a fling stops it and sets flinging.
   */
  @Override
  public final void onPointerPressed(int x, int y) {
    try {
      if(!busy) {
        if(this.menuOpen) {
          this.menuTouchX = x;
          this.menuTouchY = y;
          this.menuDragged = false;
        } else {
          this.pointerHeld = true;
          if(this.screenState == 0) {
            this.pushPage(this.currentPage);
          } else if(this.interactive) {
            MenuItem dragItem = this.findDragItem(x, y);
            this.overWidget = false;
            if(dragItem != null) {
              this.overWidget = true;
            }

            this.pressTime = System.currentTimeMillis();
            this.downX = x;
            this.downY = y;
            this.dragX = x;
            this.dragY = y;
            this.pressX = x;
            this.pressY = y;
            this.tapCandidate = true;
            this.flinging = false;
            if(this.flingVelocity != 0) {
              this.flingVelocity = 0;
              this.flinging = true;
            }
          }
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * Searches every page in /def for items that match the rules and inserts a copy of each rule's
   * template, showing the matched text, as a "FOUND_RES" item above the template. messages holds
   * at least three "|"-separated texts: the first two are error texts chosen by status, and the
   * third is the no-result text. busy stays true during the search, so input is ignored.
   */
  public final void applyRules(String rules, String messages) {
    busy = true;
    int focus = this.page.focusIndex;
    int scroll = this.page.scrollPos;
    Hashtable named = new Hashtable();
    Enumeration items = this.page.items.elements();
    Vector previousResults = new Vector();

    // Results of an earlier search are collected for removal instead of being looked up by title.
    while(items.hasMoreElements()) {
      MenuItem item = (MenuItem)items.nextElement();
      if(item.title != null) {
        if(item.title.equals("FOUND_RES")) {
          previousResults.addElement(item);
          continue;
        }

        named.put(item.title.toLowerCase().trim(), item);
      }
    }

    for(int i = 0; i < previousResults.size(); ++i) {
      this.page.items.removeElement(previousResults.elementAt(i));
    }

    String[] messageList = Screen.split(messages, "|");
    String[] ruleList = Screen.split(rules, ";");
    int ruleCount = ruleList.length;
    boolean[] wasHidden = new boolean[ruleCount];
    MenuItem[] templates = new MenuItem[ruleCount];
    String[][] ruleParts = new String[ruleCount][];
    MenuItem[] progressItems = new MenuItem[ruleCount];
    String[] progressTexts = new String[ruleCount];

    // Each rule: name|template|progress|error|result|container|source|(field|operator|value)...
    for(int r = 0; r < ruleList.length; ++r) {
      ruleParts[r] = Screen.split(ruleList[r], "|");
      // A rule without its seven leading fields stops the search, with busy cleared.
      if(ruleParts[r].length < 7) {
        busy = false;
        return;
      }

      for(int p = 0; p < ruleParts[r].length; ++p) {
        ruleParts[r][p] = ruleParts[r][p].trim().toLowerCase();
      }

      // "$aday" in a name pattern becomes the weekday number from resolveTag, with Monday as 1.
      ruleParts[r][0] = Screen.replaceAll(ruleParts[r][0], "$aday", resolveTag("wday"));
      // The container, error and result items are hidden and the progress item is shown; wasHidden
      // remembers the container's state for the end.
      MenuItem container = (MenuItem)named.get(ruleParts[r][5]);
      if(container != null) {
        wasHidden[r] = container.skipLayout;
        container.skipLayout = true;
        container.refresh();
      }

      MenuItem errorItem = (MenuItem)named.get(ruleParts[r][3]);
      if(errorItem != null) {
        errorItem.skipLayout = true;
        errorItem.refresh();
      }

      MenuItem resultItem = (MenuItem)named.get(ruleParts[r][4]);
      if(resultItem != null) {
        resultItem.skipLayout = true;
        resultItem.refresh();
      }

      MenuItem progressItem = (MenuItem)named.get(ruleParts[r][2]);
      if(progressItem != null) {
        progressItem.skipLayout = false;
        progressItems[r] = progressItem;
        progressTexts[r] = progressItem.text;
        progressItem.refresh();
      }

      templates[r] = (MenuItem)named.get(ruleParts[r][1]);
      if(templates[r] == null) {
        busy = false;
        return;
      }
    }

    this.page.relayout();
    flush();
    int[] status = new int[ruleCount];
    boolean[] found = new boolean[ruleCount];
    // Progress is updated on the first page and then on every fifth page. Example: with 20 pages
    // it shows 5%, 30%, 55% and 80%.
    int countdown = 1;

    for(int pageNo = 0; pageNo < this.pageCount; ++pageNo) {
      if(--countdown == 0) {
        int percent = (pageNo + 1) * 100 / this.pageCount;
        boolean changed = false;

        for(int r = 0; r < ruleCount; ++r) {
          if(progressItems[r] != null) {
            progressItems[r].text = progressTexts[r] + " " + percent + "%";
            progressItems[r].refresh();
            changed = true;
          }
        }

        if(changed) {
          flush();
        }

        countdown = 5;
      }

      try {
        DataInputStream stream = new DataInputStream(MidletApp.openAssetStream("/def"));
        // Each page is read from a fresh /def stream at its offset, and the int before the item
        // count is skipped.
        stream.skipBytes(this.pageOffsets[pageNo]);
        stream.readInt();
        int itemCount = stream.readInt();
        String[] matchTexts = new String[ruleCount];
        boolean[] matched = new boolean[ruleCount];

        for(int n = 0; n < itemCount; ++n) {
          String condition = null;
          String text = null;
          String extraText = null;
          String name = null;
          byte stringRef = -1;
          // Each item starts with a mask of optional fields. Every field present must be read in
          // this order, used or not, to keep the stream aligned, and a byte and an int end each
          // item.
          short mask = stream.readShort();
          if((mask & 1) == 1) {
            stringRef = stream.readByte();
          }

          if((mask & 2) == 2) {
            stream.readShort();
          }

          if((mask & 4) == 4) {
            name = readString(stream);
          }

          if((mask & 8) == 8) {
            readString(stream);
          }

          if((mask & 16) == 16) {
            extraText = readString(stream);
          }

          if((mask & 32) == 32) {
            text = readString(stream);
          }

          if((mask & 128) == 128) {
            readString(stream);
          }

          if((mask & 256) == 256) {
            condition = readString(stream);
          }

          // Items whose conditions fail are still read but are not matched.
          boolean visible = MenuItem.checkConditions(condition, false);
          stream.readByte();
          stream.readInt();
          if(visible) {
            if(text == null) {
              text = "";
            }

            if(stringRef != -1) {
              text = Screen.replaceAll(text, "\\$", stringTable[stringRef]);
            }

            for(int r = 0; r < ruleCount; ++r) {
              // The text of an item whose name contains the rule's name pattern is the text a
              // result shows; the last such item on a page wins.
              if(name != null && name.toLowerCase().trim().indexOf(ruleParts[r][0]) != -1) {
                matchTexts[r] = text;
              }

              String source = null;
              // Field 6 selects the compared value: "t" for text, "e" for extra text, "s" for
              // name. An empty value is skipped.
              if(ruleParts[r][6].equals("t")) {
                source = text;
              } else if(ruleParts[r][6].equals("e")) {
                source = extraText;
              } else if(ruleParts[r][6].equals("s")) {
                source = name;
              }

              if(source != null) {
                String value = source.trim().toLowerCase();
                if(value.length() != 0) {
                  String[] fields = Screen.split(value, "~");
                  // Each test is three fields after the first seven: a field index into the
                  // "~"-split value, an operator and an expected value. All tests must pass for an
                  // item, and one passing item on a page is enough. A rule with no tests matches
                  // any item with a non-empty value.
                  int testCount = (ruleParts[r].length - 7) / 3;
                  boolean allPassed = true;

                  for(int t = 0; t < testCount; ++t) {
                    boolean passed = false;
                    int fieldIndex = Integer.parseInt(ruleParts[r][t * 3 + 7]);
                    String operator = ruleParts[r][t * 3 + 8];
                    String expected = ruleParts[r][t * 3 + 9];
                    if(fieldIndex < fields.length) {
                      // Expected values starting with "$" are resolved: "$wday", "$time", or "$t",
                      // "$d" or "$e" followed by an item title, giving that item's text, caption
                      // or params.
                      if(expected.charAt(0) == '$') {
                        if(expected.equals("$wday")) {
                          expected = resolveTag("wday");
                        } else if(expected.equals("$time")) {
                          expected = resolveTag("etime");
                        } else if(expected.charAt(1) == 't') {
                          expected = ((MenuItem)named.get(expected.substring(2))).text.trim().toLowerCase();
                        } else if(expected.charAt(1) == 'd') {
                          expected = ((MenuItem)named.get(expected.substring(2))).caption.trim().toLowerCase();
                        } else if(expected.charAt(1) == 'e') {
                          expected = ((MenuItem)named.get(expected.substring(2))).params.trim().toLowerCase();
                        }
                      }

                      try {
                        // A contains test with fewer than three characters sets status 2 for the
                        // rule, so no results are added and the second message is shown.
                        if(operator.equals("c") && expected.length() < 3) {
                          status[r] = 2;
                          break;
                        }

                        if(operator.equals("t")) {
                          // Time range "from|to" in HHMM; a range may pass midnight.
                          String[] range = Screen.split(fields[fieldIndex], "|");
                          int from = Integer.parseInt(range[0]);
                          int to = Integer.parseInt(range[1]);
                          int now = Integer.parseInt(resolveTag("etime"));
                          if(from <= to && from <= now && to >= now) {
                            passed = true;
                          }

                          // Example: the range 2200|0600 passes at 2330 because from <= now, and
                          // at 0500 because to >= now.
                          if(from > to && (from <= now || to >= now)) {
                            passed = true;
                          }
                        }

                        if((operator.equals("c") || operator.equals("cn")) && fields[fieldIndex].indexOf(expected) != -1) {
                          passed = true;
                        }

                        if(operator.equals("=") && fields[fieldIndex].equals(expected)) {
                          passed = true;
                        }

                        if(operator.equals("<") && Integer.parseInt(fields[fieldIndex]) < Integer.parseInt(expected)) {
                          passed = true;
                        }

                        if(operator.equals("<=") && Integer.parseInt(fields[fieldIndex]) <= Integer.parseInt(expected)) {
                          passed = true;
                        }

                        if(operator.equals(">") && Integer.parseInt(fields[fieldIndex]) > Integer.parseInt(expected)) {
                          passed = true;
                        }

                        if(operator.equals(">=") && Integer.parseInt(fields[fieldIndex]) >= Integer.parseInt(expected)) {
                          passed = true;
                        }
                      } catch (Exception e) {
                      }
                    }

                    // A parse failure leaves passed false, which fails the test, and the remaining
                    // tests are skipped.
                    allPassed &= passed;
                    if(!passed) {
                      break;
                    }
                  }

                  matched[r] = allPassed | matched[r];
                }
              }
            }
          }
        }

        stream.close();

        for(int r = 0; r < ruleCount; ++r) {
          // A result needs a match, a name-matching text on the same page and no error status.
          if(matched[r] && matchTexts[r] != null && status[r] == 0) {
            MenuItem resultItem = new MenuItem(this.page, "FOUND_RES", matchTexts[r]);
            resultItem.skipLayout = false;
            resultItem.wasVisible = templates[r].wasVisible;
            resultItem.caption = templates[r].caption;
            resultItem.params = templates[r].params;
            resultItem.layoutType = templates[r].layoutType;
            resultItem.textColor = templates[r].textColor;
            resultItem.layoutFlags = templates[r].layoutFlags;
            resultItem.setStyle(resultItem.layoutType, resultItem.layoutFlags);
            // kind holds the page number where the match was found.
            resultItem.kind = pageNo;
            resultItem.refresh();
            Enumeration pageItems = this.page.items.elements();
            int position = 0;

            // Inserts at the template's position, so the result comes just before the template; if
            // the template is not found, the result is appended.
            while(pageItems.hasMoreElements() && pageItems.nextElement() != templates[r]) {
              ++position;
            }

            this.page.items.insertElementAt(resultItem, position);
            found[r] = true;
            this.page.relayout();
          }
        }
      } catch (Exception e) {
      }
    }

    for(int r = 0; r < ruleCount; ++r) {
      MenuItem errorItem = (MenuItem)named.get(ruleParts[r][3]);
      MenuItem resultItem = (MenuItem)named.get(ruleParts[r][4]);
      // With an error status, the error item shows messages[status - 1] and the result item is
      // hidden. Otherwise the result item shows the third message, and only when nothing was
      // found.
      if(status[r] > 0) {
        if(errorItem != null) {
          errorItem.text = messageList[status[r] - 1];
          errorItem.skipLayout = false;
        }

        if(resultItem != null) {
          resultItem.skipLayout = true;
        }
      } else {
        if(errorItem != null) {
          errorItem.skipLayout = true;
        }

        if(resultItem != null) {
          resultItem.text = messageList[2];
          resultItem.skipLayout = found[r];
        }
      }

      if(errorItem != null) {
        errorItem.refresh();
      }

      if(resultItem != null) {
        resultItem.refresh();
      }

      MenuItem container = (MenuItem)named.get(ruleParts[r][5]);
      if(container != null) {
        container.skipLayout = wasHidden[r];
        container.refresh();
      }

      MenuItem progressItem = (MenuItem)named.get(ruleParts[r][2]);
      if(progressItem != null) {
        progressItem.text = progressTexts[r];
        progressItem.skipLayout = true;
        progressItem.refresh();
      }
    }

    // pendingFocus takes the scroll position and pendingIndex the focus, as in downloadNews.
    this.page.pendingFocus = scroll;
    this.page.pendingIndex = focus;
    this.page.relayout();
    this.page.repaint = true;
    busy = false;
  }

  /**
   * Draws the current state each frame, first refreshing screenWidth and screenHeight from
   * Display. When rimDevice is set, everything is drawn into an offscreen image, which is
   * recreated when the size changes and copied to the screen at the end.
   */
  @Override
  public final void paint(Painter painter) {
    try {
      screenWidth = Display.width;
      screenHeight = Display.height;
      Painter target;
      if(this.rimDevice) {
        this.offscreenUsed = true;
        if(this.offscreenImage == null || this.offscreenImage.getWidth() != screenWidth || this.offscreenImage.getHeight() != screenHeight) {
          this.offscreenImage = Image.create(screenWidth, screenHeight);
        }

        target = this.offscreenImage.getPainter();
      } else {
        target = painter;
      }

      if(this.screenState == 3) {
        target.setColor(this.backgroundColor);
        target.fillRect(0, 0, screenWidth, screenHeight);
      }

      if(this.screenState == 0) {
        target.setColor(this.backgroundColor);
        target.fillRect(0, 0, screenWidth, screenHeight);
        // The splash image is drawn centred, reduced to fit when it is larger than the screen.
        // Example: a 480x400 image on a 240x320 screen gives ratio min(0.5, 0.8) = 0.5, a 240x200
        // image drawn at (0, 60).
        if(this.backgroundIndex >= 0 && images[imageIndex[this.backgroundIndex]] != null) {
          double ratio = Math.min((double)screenWidth / imageWidths[this.backgroundIndex], (double)screenHeight / imageHeights[this.backgroundIndex]);
          if(ratio < 1.0D) {
            int percent = (int)(100.0D * ratio);
            int width = (int)(imageWidths[this.backgroundIndex] * (percent / 100.0D));
            int height = (int)(imageHeights[this.backgroundIndex] * (percent / 100.0D));
            Painter.drawScaledImage(images[imageIndex[this.backgroundIndex]], screenWidth - width >> 1, screenHeight - height >> 1, (int)(ratio * 100.0D));
          } else {
            Painter.drawImage(images[imageIndex[this.backgroundIndex]], screenWidth >> 1, screenHeight >> 1, 12);
          }
        }
      }

      if(this.screenState == 1 && this.page != null) {
        Screen.scrollX = this.page.scrollPos;
        int counter = this.stateCounter;
        if(counter < 5) {
          // Slide the new page in over the first five frames.
          this.interactive = false;
          Screen current = this.page;
          if(current != null) {
            int offset = 0;
            // The page slides by 60, 30, 15, 5 and 0 percent of the width over frames 0 to 4, and
            // reverseScroll makes it come from the other side. Input stays off until the slide
            // ends.
            if(counter == 0) {
              System.gc();
              this.savedPageOffset = current.scrollPos;
              offset = screenWidth * 60 / 100;
            }

            if(counter == 1) {
              offset = screenWidth * 30 / 100;
            }

            if(counter == 2) {
              offset = screenWidth * 15 / 100;
            }

            if(counter == 3) {
              offset = screenWidth * 5 / 100;
            }

            if(counter == 4) {
              offset = screenWidth * 0 / 100;
            }

            // Every slide frame resets the page to the scroll position taken at frame 0.
            current.scrollPos = this.savedPageOffset;
            Screen.scrollX = this.savedPageOffset;
            int slide = reverseScroll?-offset:offset;
            current.offsetX = !current.visible?0:slide;
            current.layoutDirty = true;
            current.paint(target);
          }
        } else {
          this.interactive = true;
          this.page.paint(target);
        }
      }

      if(this.menuOpen) {
        // layoutMenu runs on every frame, so the menu follows changes to size and scroll.
        this.layoutMenu();
        int width = this.menuWidth + this.menuPadding + 4;
        Painter.setClipRect(0, 0, screenWidth, screenHeight);
        target.setColor(16777215);
        target.fillRect(0, this.menuTop, width, this.menuHeight);
        target.setColor(0);
        target.strokeRect(0, this.menuTop, width - 1, this.menuHeight - 1);
        target.strokeRect(1, this.menuTop + 1, width - 3, this.menuHeight - 3);
        target.setTextStyle(this.menuFont);
        Painter.setClipRect(2, this.menuTop + 2, width - 4, this.menuHeight - 4);
        // A tapped row is drawn highlighted for this paint only; menuSelected is cleared again
        // afterwards.
        if(this.menuPending >= 0) {
          this.menuSelected = this.menuPending;
        }

        for(int i = 0; i < this.menuLabels.length; ++i) {
          // Each row's text is offset by half the padding, and a separator is drawn at each row's
          // lower edge except below the last row.
          int textY = (this.menuPadding >> 1) + this.menuTop + this.menuRowHeight * i - this.menuScroll;
          int lineY = this.menuRowHeight + textY - (this.menuPadding >> 1);
          if(this.menuSelected == i) {
            // Enabled and disabled rows use different highlight and text colours.
            if(this.menuEnabled[i]) {
              target.setColor(1853052);
            } else {
              target.setColor(11184810);
            }

            target.fillRect(0, textY - (this.menuPadding >> 1) + 1, width, this.menuRowHeight - 1);
          }

          if(this.menuEnabled[i]) {
            if(this.menuSelected == i) {
              target.setColor(16777215);
            } else {
              target.setColor(0);
            }
          } else if(this.menuSelected == i) {
            target.setColor(15658734);
          } else {
            target.setColor(8947848);
          }

          target.drawText(this.menuLabels[i], this.menuPadding >> 1, textY, 3);
          target.setColor(0);
          if(i < this.menuLabels.length - 1) {
            target.strokeLine(0, lineY, width, lineY);
          }
        }

        if(this.menuPending >= 0) {
          this.menuSelected = -1;
        }
      }

      if(this.offscreenUsed) {
        Painter.drawImage(this.offscreenImage, 0, 0, 3);
      }
    } catch (Exception e) {
    }
  }

  /**
   * Reuses a cached screen when one exists, re-attaching every item's layer to it; otherwise it
   * parses the page at its /def offset. Scroll and focus from pendingRestore apply only when the
   * entry holds them. pendingReturn becomes returnFromMap for exactly this page. activeDragItem
   * becomes the page's first drag item.
   */
  public final void loadPage(int pageId) {
    returnFromMap = false;
    if(pendingReturn) {
      returnFromMap = true;
      pendingReturn = false;
    }

    MenuItem.needsRedraw = false;

    try {
      // Discardable images are freed before the page is built or reused.
      clearUnusedImages();
      paused = false;
      // page is null while loading, so a failed parse leaves no page and paint draws nothing for
      // state 1.
      this.page = null;
      Screen cached = (Screen)pageCache.get("" + pageId);
      if(cached == null) {
        DataInputStream stream = new DataInputStream(MidletApp.openAssetStream("/def"));
        stream.skipBytes(this.pageOffsets[pageId]);
        this.page = new Screen(stream, this.pageIndex, pageId);
        this.page.layoutAll(screenWidth, screenHeight);
        stream.close();
      } else {
        this.page = cached;
        // A cached screen is laid out again for the current size, and its slide offsets are reset.
        this.page.layoutAll(screenWidth, screenHeight);
        this.page.offsetX = 0;
        this.page.offsetY = 0;
        Enumeration items = this.page.items.elements();

        while(items.hasMoreElements()) {
          ((MenuItem)items.nextElement()).sprite.setClip(cached);
        }

        this.page.relayout();
      }
    } catch (Exception e) {
    }

    try {
      this.pageIndex = pageId;
      this.screenState = 1;
      if(this.pendingRestore != null) {
        // Entries with one element come from pushPage when there was no page, and they restore
        // nothing.
        if(this.pendingRestore.length > 1) {
          this.page.scrollPos = this.pendingRestore[1];
          this.page.focusIndex = this.pendingRestore[2];
          this.page.clampScrollPosition();
          this.page.updateFocusListeners();
        }

        this.pendingRestore = null;
      }
    } catch (Exception e) {
    }

    activeDragItem = this.findOverlayItem();
  }

  /**
   * Moves the gesture. With the menu open, movement over 10 pixels turns the touch into menu
   * scrolling, clamped to the rows' total height. On a page, a drag over a kind -17 item scrolls
   * that item; other drags scroll the page vertically, or go back on a long horizontal swipe.
   */
  @Override
  public final void onPointerDragged(int x, int y) {
    try {
      if(!busy) {
        if(this.menuOpen) {
          if(Math.max(Math.abs(this.menuTouchX - x), Math.abs(this.menuTouchY - y)) > 10) {
            this.menuDragged = true;
          }

          if(this.menuDragged) {
            this.menuScroll -= y - this.menuTouchY;
            this.menuTouchY = y;
            if(this.menuScroll < 0) {
              this.menuScroll = 0;
            }

            if(this.menuScroll >= this.menuLabels.length * this.menuRowHeight - this.menuHeight) {
              this.menuScroll = this.menuLabels.length * this.menuRowHeight - this.menuHeight;
            }
          }
        } else if(this.interactive) {
          // Drags outside the page view are ignored. When the press began over a widget, the
          // finger must still be over a drag item.
          boolean inside = !(this.page != null && (x <= 0 || x > this.page.viewWidth || y <= this.page.viewY || y >= this.page.viewY + this.page.viewHeight));
          MenuItem dragItem;
          if(this.overWidget) {
            dragItem = this.findDragItem(x, y);
            inside = dragItem != null;
          } else {
            dragItem = null;
          }

          if(inside) {
            int stepX = Math.abs(x - this.dragX);
            int stepY = Math.abs(y - this.dragY);
            int step = Math.max(stepX, stepY);
            int totalX = Math.abs(x - this.pressX);
            int totalY = Math.abs(y - this.pressY);
            int total = Math.max(totalX, totalY);
            if(dragItem != null) {
              // Moving more than 15 pixels from the press cancels the tap.
              if(total > 15) {
                this.tapCandidate = false;
              }

              dragItem.scrollBy(-(x - this.dragX), -(y - this.dragY));
              this.dragX = x;
              this.dragY = y;
            } else {
              // The page scrolls only when the finger has moved more than a pixel, mostly
              // vertically. With allowScroll false the page stays within its ends; otherwise it
              // may overshoot, and run springs it back.
              if(step > 1) {
                if(stepY > stepX) {
                  this.panning = true;
                  if(y - this.dragY > 0) {
                    this.page.scrollPos -= Math.abs(y - this.dragY);
                    if(!this.page.allowScroll && this.page.scrollPos < 0) {
                      this.page.scrollPos = 0;
                    }

                    this.page.clampScrollPosition();
                  } else {
                    this.page.scrollPos += Math.abs(y - this.dragY);
                    if(!this.page.allowScroll) {
                      if(this.page.contentHeight > this.page.viewHeight) {
                        if(this.page.scrollPos + this.page.viewHeight > this.page.contentHeight) {
                          this.page.scrollPos = this.page.contentHeight - this.page.viewHeight;
                        }
                      } else {
                        this.page.scrollPos = 0;
                      }
                    }

                    this.page.clampScrollPosition();
                  }
                }

                this.dragX = x;
                this.dragY = y;
              }

              // A long horizontal swipe to the left goes back.
              if(this.pressX != -9999 && total > Display.width / 2 && totalX > totalY) {
                if(x - this.pressX > 0) {
                  if(this.page != null) {
                  }
                } else if(this.page != null) {
                  this.navigate(this.page.getHeaderId());
                  // Setting pressX to -9999 blocks a second back navigation for the rest of the
                  // gesture.
                  this.pressX = -9999;
                }
              }
            }
          }
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * Returns the page to go back to and leaves its history entry in pendingRestore for loadPage.
   * With an empty history it returns the start page.
   */
  public final int popPage() {
    int pageId;
    if(history.size() == 0) {
      pageId = this.currentPage;
    } else {
      this.pendingRestore = (int[])history.elementAt(history.size() - 1);
      history.removeElementAt(history.size() - 1);
      pageId = this.pendingRestore[0];
    }

    return pageId;
  }

  /**
   * Requests a switch to pageId. The current page is told it is being left, and an entry with its
   * id, scroll and focus goes on history unless historyEnabled was cleared or its focused item has
   * params "NOBACK". The page is loaded two frames later by run, through state 2.
   */
  public final void pushPage(int pageId) {
    if(this.page != null) {
      this.page.leave(historyEnabled);
    }

    if(this.page != null && this.page.focusedItem != null && this.page.focusedItem.params != null) {
      if(this.page.focusedItem.params.equals("NOBACK")) {
        historyEnabled = false;
      }

      if(this.page.focusedItem.params.equals("CLEARFIND")) {
        pageCache = new Hashtable();
      }
    }

    if(historyEnabled) {
      int current = this.pageIndex;
      int[] entry = {current};
      int[] state = this.page != null?new int[]{current, this.page.scrollPos, this.page.focusIndex}:entry;
      history.addElement(state);
    } else {
      historyEnabled = true;
    }

    // Any fling stops, so it does not carry over to the new page.
    this.flingVelocity = 0;
    this.screenState = 2;
    this.stateCounter = 0;
    this.pendingPage = pageId;
  }

  /**
   * Ends a gesture in one of several ways: it closes or runs the menu, follows a tap on the map
   * title, selects a point on a map, passes a tap to the page, or starts a fling after a quick
   * swipe.
   */
  @Override
  public final void onPointerReleased(int x, int y) {
    try {
      int offset = 0;
      if(!busy) {
        if(this.menuOpen) {
          if(!this.menuDragged) {
            // A tap above, below or to the right of the menu closes it. A tap below it on the left
            // half also triggers the page's menu item. Otherwise the tapped row is shown
            // highlighted for 250 ms and then run.
            if(y < this.menuTop) {
              this.menuOpen = false;
            }

            if(x > this.menuWidth + this.menuPadding + 4) {
              this.menuOpen = false;
            }

            if(y > this.menuTop + this.menuHeight) {
              if(this.page != null && x < screenWidth >> 1) {
                this.page.flashItem(this.page.headerItem);
              }

              this.menuOpen = false;
            }

            if(this.menuOpen) {
              // The row comes from the tap height plus the menu scroll. Example: menuTop 80, rows
              // of 50, menuScroll 100 and y 130 give (50 + 100) / 50 = 3.
              this.menuPending = this.menuSelected = (y - this.menuTop + this.menuScroll) / this.menuRowHeight;
              this.clampMenuScroll();
              // A flush, a 250 ms pause and a second flush show the highlighted row before its
              // action runs.
              flush();

              try {
                Thread.sleep(250L);
              } catch (Exception e) {
              }

              flush();
              this.runMenuAction();
              this.menuSelected = -1;
              this.menuPending = -1;
            }
          }
        } else {
          // A release more than 15 pixels from the press counts as a drag, not a tap.
          if(Math.max(Math.abs(x - this.downX), Math.abs(y - this.downY)) > 15) {
            this.tapCandidate = false;
          }

          this.pointerHeld = false;
          if(this.tapCandidate) {
            if(this.overWidget) {
              if(mapTitleItem != null && !mapTitleItem.skipLayout && y < mapTitleItem.height) {
                // Tapping the map title flashes it and follows its link.
                MenuItem.needsRedraw = true;
                mapTitleItem.forceRedraw = true;
                mapTitleItem.selected = true;
                flush();

                try {
                  Thread.sleep(250L);
                } catch (Exception e) {
                }

                MenuItem.needsRedraw = false;
                mapTitleItem.forceRedraw = false;
                mapTitleItem.selected = false;
                flush();
                this.navigate(-46);
                return;
              }

              // The tap is turned into map content coordinates: the item's scroll plus the tap's
              // distance from the item's top left corner, with the top summed as in findDragItem.
              MenuItem dragItem = this.findDragItem(x, y);
              if(dragItem != null) {
                Enumeration items = this.page.items.elements();

                while(items.hasMoreElements()) {
                  MenuItem item = (MenuItem)items.nextElement();
                  if(item == dragItem) {
                    break;
                  }

                  offset = !item.centered?item.getBottom() + offset:offset;
                }

                int left = dragItem.posX;
                int top = dragItem.posY + offset - this.page.scrollPos + this.page.viewY;
                selectNearestPoi(dragItem.scrollX + x - left, dragItem.scrollY + y - top, dragItem, this.page);
              }
            } else if(this.page != null) {
              if(!this.interactive) {
                return;
              }

              // handlePointer results: -2 goes to the header target, -3 to the footer target, -12
              // hands the page's link to MidletApp, -1 does nothing, and any other value is a
              // page.
              int target = this.page.handlePointer(x, y);
              if(target == -2) {
                this.navigate(this.page.getHeaderId());
              } else if(target == -3) {
                this.navigate(this.page.getFooterId());
              } else if(target != -1) {
                if(target == -12) {
                  MidletApp.instance.onItemReady(this.page.linkTarget());
                } else {
                  this.navigate(target);
                }
              }
            }
          }

          // A swipe released within 400 ms that is more than twice as vertical as horizontal
          // starts a fling of one sixth of its height per frame. The fling is limited to ±50 and
          // is zero on pages without allowScroll. Example: a 180-pixel upward swipe gives 30.
          if(!this.overWidget && !this.tapCandidate && this.page != null && System.currentTimeMillis() - this.pressTime < 400L) {
            int distanceY = this.downY - y;
            int distanceX = Math.abs(this.downX - x);
            if(Math.abs(distanceY) > distanceX * 2) {
              this.flingVelocity = distanceY / 6;
              if(this.flingVelocity > 50) {
                this.flingVelocity = 50;
              }

              if(this.flingVelocity < -50) {
                this.flingVelocity = -50;
              }

              if(this.page != null && !this.page.allowScroll) {
                this.flingVelocity = 0;
              }
            }
          }

          this.tapCandidate = false;
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * spec is a ","-separated list of "ACTION:label" pairs. Entries that cannot apply are dropped:
   * GOTO after a suppressed or returning map, zoom without zoomSupported, and MYPOS before any GPS
   * fix. Entries that would do nothing are disabled. An entry without ':' throws, which keeps the
   * previous entries.
   */
  public final void showMenu(String spec) {
    System.out.println("Entering showMenu(" + spec + ")");

    try {
      this.menuFont = FontSpec.create(0, 1, 0);
      String[] entries = Screen.split(spec, ",");
      String[] labels = new String[entries.length];
      String[] actions = new String[entries.length];
      int count = 0;

      for(int i = 0; i < entries.length; ++i) {
        String[] parts = Screen.split(entries[i], ":");
        String action = parts[0].trim();
        String label = parts[1].trim();
        boolean shown;
        if(action.equals("GOTO") && gotoSuppressed) {
          shown = false;
        } else if(action.equals("GOTO") && returnFromMap) {
          shown = false;
        } else if(action.equals("ZOOMIN") && !zoomSupported) {
          shown = false;
        } else if(action.equals("ZOOMOUT") && !zoomSupported) {
          shown = false;
        } else if(action.equals("MYPOS") && !gpsAvailable) {
          shown = false;
        } else {
          shown = true;
        }

        if(shown) {
          labels[count] = label;
          actions[count] = action;
          ++count;
        }
      }

      this.menuLabels = new String[count];
      this.menuActions = new String[count];
      System.arraycopy(labels, 0, this.menuLabels, 0, count);
      System.arraycopy(actions, 0, this.menuActions, 0, count);
      this.menuEnabled = new boolean[count];

      // Kept entries are disabled when they would do nothing: GOTO without a return page, "_M="
      // and "_S=" commands after Screen.wasPrevious, SELPOI with nothing selected, zoom at its
      // limit, and MYPOS outside the map view.
      for(int i = 0; i < this.menuActions.length; ++i) {
        String action = this.menuActions[i];
        boolean enabled;
        if(action.equals("GOTO") && returnPageId[mapItem.mapIndex] == -1) {
          enabled = false;
        } else if(action.startsWith("_M=") && Screen.wasPrevious) {
          enabled = false;
        } else if(action.startsWith("_S=") && Screen.wasPrevious) {
          enabled = false;
        } else if(action.equals("SELPOI")) {
          if(selectedPoi[mapItem.mapIndex] == -1 && selectionX[mapItem.mapIndex] <= -9000) {
            enabled = false;
          } else {
            enabled = true;
          }
        } else if(action.equals("ZOOMOUT") && zoomLevel[mapItem.mapIndex] == zoomOutLimit) {
          enabled = false;
        } else if(action.equals("ZOOMIN") && zoomLevel[mapItem.mapIndex] == zoomInLimit) {
          enabled = false;
        } else if(action.equals("MYPOS")) {
          if(MidletApp.gpsLongitude == -1) {
            enabled = false;
          } else if(MidletApp.gpsLatitude == -1) {
            enabled = false;
          } else {
            int[] position = toScreenCoords(gpsFileExists ? MidletApp.gpsLatitude : MidletApp.gpsLongitude, gpsFileExists ? MidletApp.gpsLongitude : MidletApp.gpsLatitude);
            position[0] = position[0] * zoomLevel[mapItem.mapIndex] / 100;
            position[1] = position[1] * zoomLevel[mapItem.mapIndex] / 100;
            if(position[0] <= 0) {
              enabled = false;
            } else if(position[1] <= 0) {
              enabled = false;
            } else if(position[0] >= mapItem.viewWidth) {
              enabled = false;
            } else if(position[1] >= mapItem.viewHeight) {
              enabled = false;
            } else {
              enabled = true;
            }
          }
        } else {
          enabled = true;
        }

        this.menuEnabled[i] = enabled;
      }
    } catch (Exception e) {
    }

    // The menu state is reset and the menu laid out before it opens, whether or not parsing
    // finished.
    this.menuScroll = 0;
    this.menuVisibleRows = 0;
    this.menuWidth = 0;
    this.menuTop = 0;
    this.menuSelected = -1;
    this.menuPending = -1;
    this.layoutMenu();
    this.menuOpen = true;
  }

  /**
   * If the run loop has handled the last key, clears key repeat and scrollY at once; otherwise
   * sets holdPending so run clears them after its next frame.
   */
  @Override
  public final void onShow() {
    try {
      if(!busy) {
        if(this.inputReady) {
          this.keyCode = 0;
          this.repeatCounter = 0L;
          scrollY = 0;
        } else {
          this.holdPending = true;
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * Handles a navigation target. Values of 0 and above are pages for pushPage, and negative values
   * are actions: -49 opens the header's menu, -46 leaves a map for the selected point's page, -105
   * activates the focused item and handles its result, -8 sets dataInvalid so the run loop exits,
   * and -7 goes back. The loop lets -105 hand its result back as a new target.
   */
  public final void navigate(int target) {
    while(true) {
      reverseScroll = false;
      if(target == -49) {
        this.showMenu(this.page.headerItem.caption);
        break;
      }

      if(target == -46) {
        // A map that was opened as a return target does not follow its points again.
        if(returnFromMap) {
          return;
        }

        if(mapItem != null) {
          System.out.println("SAVING: " + mapItem.scrollX + "x" + mapItem.scrollY);
          savedX[mapItem.mapIndex] = mapItem.scrollX;
          savedY[mapItem.mapIndex] = mapItem.scrollY;
          // Saves the scroll position and the selected point's kind before following the return
          // page.
          savedName[mapItem.mapIndex] = poiKinds[selectedPoi[mapItem.mapIndex]];
          if(this.page != null) {
            this.page.wentBack = true;
          }

          if(!gotoSuppressed) {
            this.navigate(returnPageId[mapItem.mapIndex]);
          }
        }
        break;
      }

      if(target == -105) {
        target = this.page.activateFocused();
        if(target != -1) {
          // A result of -8 or -7 from the focused item goes round the loop and is handled as a
          // target.
          if(target != -8 && target != -7) {
            if(target == -12) {
              MidletApp.instance.onItemReady(this.page.linkTarget());
              return;
            }

            this.pushPage(target);
            return;
          }
          continue;
        }
        return;
      }

      if(target == -8) {
        dataInvalid = true;
      } else if(target == -7) {
        // Going back needs at least two history entries. It leaves the news item level first, then
        // the category level.
        if(history.size() < 2) {
          return;
        }

        if(newsItemId != -1) {
          newsItemId = -1;
        } else if(newsCategoryId != -1) {
          newsCategoryId = -1;
        }

        // Going back does not record the page being left, and the new page slides in from the
        // other side.
        historyEnabled = false;
        reverseScroll = true;
        target = this.popPage();
      }
      break;
    }

    if(target >= 0) {
      this.pushPage(target);
    }
  }

  /**
   * Applies a new size only while this canvas is shown. The page is laid out again unless it has
   * fixedSize, and the "sizeChanged" command is passed to the plugin loader.
   */
  public final void resize(int width, int height) {
    try {
      Display.getInstance();
      if(Display.getCurrent() == this) {
        screenWidth = width;
        screenHeight = height;
        if(this.page != null) {
          this.page.layoutDirty = true;
          if(!this.page.fixedSize) {
            this.page.layoutAll(width, height);
            this.page.initScroll();
            this.page.relayout();
            this.sizeChanged = true;
            findItemIndex("sizeChanged", this.page, null);
            this.page.initScroll();
            MapHintBar.resetScrollOffset();
          }
        }
      }
    } catch (Exception e) {
    }
  }

  @Override
  public final void onKeyPressed(int key) {
    try {
      if(!busy) {
        if(this.menuOpen) {
          // In the menu, 42 and the left soft key cancel and flash the header item, and 35 and the
          // right soft key close it. 56 and 50 move the selection with wrap-around, and 53 runs
          // the selected row.
          boolean cancel = key == 42;
          boolean close = key == 35;
          if(key == leftSoftKey || key == leftSoftKeyAlt) {
            cancel = true;
          }

          if(key == rightSoftKey || key == rightSoftKeyAlt) {
            close = true;
          }

          if(key == 56) {
            ++this.menuSelected;
            if(this.menuSelected >= this.menuLabels.length) {
              this.menuSelected = 0;
            }

            this.clampMenuScroll();
          } else if(key == 50) {
            --this.menuSelected;
            if(this.menuSelected < 0) {
              this.menuSelected = this.menuLabels.length - 1;
            }

            this.clampMenuScroll();
          } else if(key == 53) {
            this.runMenuAction();
          } else if(cancel) {
            if(this.page != null) {
              this.page.flashItem(this.page.headerItem);
            }

            this.menuOpen = false;
          } else if(close) {
            this.menuOpen = false;
          }
        } else if(this.screenState == 0) {
          this.pushPage(this.currentPage);
        } else if(this.screenState == 1 && this.interactive && this.page != null) {
          boolean back = key == -998;
          boolean select;
          if(!back) {
            // While a map item is under key control, its movement keys move the cursor and store
            // 100 plus the direction for run to repeat. 53 leaves the map as GOTO does, and other
            // keys are ignored.
            if(activeDragItem != null) {
              if(key == 56) {
                activeDragItem.moveCursor(4, true);
                this.keyCode = 104;
                return;
              }

              if(key == 50) {
                activeDragItem.moveCursor(3, true);
                this.keyCode = 103;
                return;
              }

              if(key == 52) {
                activeDragItem.moveCursor(1, true);
                this.keyCode = 101;
                return;
              }

              if(key == 54) {
                activeDragItem.moveCursor(2, true);
                this.keyCode = 102;
                return;
              }

              if(key == 53) {
                this.navigate(-46);
              }

              return;
            }

            boolean paged;
            // 52 and 54 move the focus, 56 and 50 start a held scroll that run repeats, and 53
            // activates the focused item.
            if(key == 52) {
              if(this.page != null) {
                this.page.focusPrevious();
              }

              paged = true;
            } else {
              paged = false;
            }

            if(key == 54) {
              if(this.page != null) {
                this.page.focusNext();
              }

              paged = true;
            }

            if(!paged) {
              if(key == 56) {
                this.keyCode = 1;
                this.holdPending = false;
                this.inputReady = false;
                select = false;
              } else if(key == 50) {
                this.keyCode = 2;
                this.holdPending = false;
                this.inputReady = false;
                select = false;
              } else if(key == 53) {
                select = true;
              } else {
                select = false;
              }
            } else {
              select = false;
            }
          } else {
            select = false;
          }

          // -998 goes to the header target after flashing the footer item.
          if(back) {
            int target = this.page.getHeaderId();
            if(target != -1) {
              this.page.flashItem(this.page.footerItem);
              this.navigate(target);
            }
          }

          if(select) {
            this.navigate(this.page.activateFocused());
          }
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * Frame loop. It first waits in 50 ms steps until paint reports a screen size, then runs frames
   * until dataInvalid is set, and finally calls Display.exit. Each frame runs the current state's
   * logic, applies a queued zoom, flushes, and sleeps for what remains of about 3 ms, at least 1
   * ms.
   */
  @Override
  public final void run() {
    this.screenState = 3;

    while(screenWidth == 0) {
      long start = System.currentTimeMillis();
      flush();
      int wait = (int)(50L - (System.currentTimeMillis() - start));
      if(wait > 0) {
        try {
          Thread.sleep(wait);
        } catch (Exception e) {
        }
      }

      Thread.yield();
    }

    this.screenState = 0;

    while(!dataInvalid) {
      long start = System.currentTimeMillis();

      try {
        if(this.repeatCounter > 0L) {
          this.repeatCounter -= 1L;
        } else {
          // On the splash screen, without a background image the start page opens on the first
          // frame; otherwise it opens after 5 seconds, or earlier on a touch or key.
          if(this.screenState == 0) {
            ++this.stateCounter;
            if(this.stateCounter == 1) {
              if(this.backgroundIndex == -1) {
                this.pushPage(this.currentPage);
              } else {
                this.lastTouchTime = System.currentTimeMillis();
              }
            }

            if(this.stateCounter > 1 && System.currentTimeMillis() - this.lastTouchTime > 5000L) {
              this.pushPage(this.currentPage);
            }
          }

          if(this.screenState == 1) {
            if(this.stateCounter >= 5) {
              try {
                // Once a language is chosen and the slide has ended, a GpsStarter thread is
                // started, once only, if the platform string or a location version property
                // qualifies.
                if(!locationChecked && !language.toLowerCase().equals("null")) {
                  locationChecked = true;
                  String platform = MidletApp.platformProperty("microedition.platform");
                  if(platform == null) {
                    platform = "-- unknown --";
                  }

                  if(platform.toLowerCase().indexOf("nokia") != -1 || MidletApp.platformProperty("microedition.location.version") != null) {
                    new Thread(new GpsStarter(this)).start();
                  }
                }
              } catch (Exception e) {
              }
            }

            if(this.page != null && this.flingVelocity != 0) {
              ++this.flingFrames;
              // Fling decay: a fling faster than 20 shrinks to 10/18 every 4 frames, a slower one
              // to 10/14 every 8 frames. Example: 50 becomes 27, then 15, 10, 7, 5, 3, 2, 1 and
              // finally 0.
              if(this.flingFrames > (Math.abs(this.flingVelocity) > 20?4:8)) {
                if(Math.abs(this.flingVelocity) > 20) {
                  this.flingVelocity = this.flingVelocity * 10 / 18;
                } else {
                  this.flingVelocity = this.flingVelocity * 10 / 14;
                }

                this.flingFrames = 0;
              }

              this.page.scrollPos += this.flingVelocity;
              this.page.clampScrollPosition();
            }

            // Spring back when scrolled past either end.
            if(this.page != null && !this.pointerHeld) {
              if(this.page.scrollPos < 0) {
                // The overshoot shrinks by a third per frame, at least 8 pixels but never past the
                // edge; a running fling is braked first. Example: -60 goes to -40, -27, -18, -10,
                // -2 and 0.
                int step = -this.page.scrollPos / 3;
                if(step < 8) {
                  step = 8;
                }

                if(this.flingVelocity != 0) {
                  this.flingVelocity = this.flingVelocity * 10 / 22;
                } else {
                  this.page.scrollPos += Math.min(step, Math.abs(this.page.scrollPos));
                }
              }

              int maxScroll;
              if(this.page.contentHeight > this.page.viewHeight) {
                maxScroll = this.page.contentHeight - this.page.viewHeight;
              } else {
                maxScroll = 0;
              }

              if(this.page.scrollPos > maxScroll) {
                int step = (this.page.scrollPos - maxScroll) / 3;
                if(step < 8) {
                  step = 8;
                }

                if(this.flingVelocity != 0) {
                  this.flingVelocity = this.flingVelocity * 10 / 22;
                } else {
                  this.page.scrollPos -= Math.min(step, Math.abs(this.page.scrollPos - maxScroll));
                }
              }
            }

            // Slide frames are also counted here, so paint sees counters 0 to 4 before input is
            // enabled.
            if(this.stateCounter < 5) {
              try {
                Thread.sleep(1L);
              } catch (Exception e) {
              }

              ++this.stateCounter;
            }

            this.inputReady = true;
            // A scroll step that moved the page delays the next repeat by frameDelay frames.
            if(this.keyCode == 1 && this.page.scrollDown()) {
              this.repeatCounter = frameDelay;
            }

            if(this.keyCode == 2 && this.page.scrollUp(-1)) {
              this.repeatCounter = frameDelay;
            }

            if(this.keyCode > 100) {
              activeDragItem.moveCursor(this.keyCode - 100, true);
              this.repeatCounter = 0L;
            }

            // holdPending clears the key after one more frame of handling.
            if(this.holdPending) {
              this.inputReady = false;
              this.holdPending = false;
              this.keyCode = 0;
            }

            if(this.page != null) {
              this.page.tick();
            }
          }

          // Two frames pass before the pending page loads, and then the new page slides in.
          if(this.screenState == 2) {
            if(this.stateCounter < 2) {
              ++this.stateCounter;
            } else {
              this.loadPage(this.pendingPage);
              this.screenState = 1;
              this.stateCounter = 0;
            }
          }
        }
      } catch (SecurityException e) {
      } catch (Exception e) {
      }

      // The zoom is raised so that the scaled map is never smaller than its item. Example: a
      // 240x300 item with a 960x600 design gives max(26, 51) = 51.
      if(pendingZoom != -1) {
        zooming = true;
        int smallest = Math.max(mapItem.width * 100 / mapItem.designWidth + 1, mapItem.height * 100 / mapItem.designHeight + 1);
        if(pendingZoom < smallest) {
          pendingZoom = smallest;
        }

        mapItem.zoom(pendingZoom, false);
        zoomLevel[mapItem.mapIndex] = pendingZoom;
        pendingZoom = -1;
        zooming = false;
      }

      flush();
      if(profilingEnabled) {
        lastFrameTime = System.currentTimeMillis() - start;
      }

      int wait = Math.max((int)(3L - (System.currentTimeMillis() - start)), 1);
      if(wait > 0) {
        try {
          Thread.sleep(wait);
        } catch (Exception e) {
        }
      }

      Thread.yield();
    }

    Display.exit();
  }
}
