/*
 * Builds a map screen from static state that must be set before onCreate: config, centerData,
 * mapIndex and the command given to setGotoCommand. It draws route segments and points of interest
 * read from the asset "files/map<mapIndex>", lays a title and distance bar over the map, and adds
 * a strip of buttons below it. It then picks the centre and zoom from the per-map arrays in
 * GameCanvas. Pressing back saves the centre and zoom into those same arrays and navigates the
 * loader to -7, so the next onCreate can restore the view. The static instance and locationOverlay
 * let refreshOnUiThread and updateDistance reach the live activity from other threads.
 */
package com.selvalix.android;

import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Timer;

public class CoreMapActivity extends MapActivity
{
	/**
	 * Index into every per-map GameCanvas array used here and suffix of the asset name.
	 */
	public static int mapIndex = 0;
	public static com.selvalix.mobile.MenuItem config = null;
	/**
	 * Entry 5 equal to "-" or "n" means no default centre; otherwise entries 6 and 7 hold the
	 * default longitude and latitude.
	 */
	public static String[] centerData = null;
	public static TextView titleView = null;
	public static TextView scaleLabel = null;
	public static LinearLayout infoBar = null;
	/**
	 * Distance is shown only while this is non-zero.
	 */
	public static int targetLongitude = 0;
	public static int targetLatitude = 0;
	/**
	 * Name of a point to tap when a saved centre is restored; it is compared with the uppercased
	 * names and cleared after one use.
	 */
	static String pendingTap = null;
	/**
	 * Guards against scheduling more than one ResetTimerTask.
	 */
	public static boolean timerStarted = false;

	public static CoreMapActivity instance = null;
	public static PoiOverlayItem selectedMarker = null;
	
	public static void refreshOnUiThread()
	{
		// Needs instance, so it works only after onCreate has run.
		instance.runOnUiThread(new ButtonStateUpdater());
	}

	private static String gotoCommand = "";
	public String[] buttonKeys = null;
	public Button[] buttons = null;
	MapView mapView = null;
	
	/**
	 * Only commands containing "GOTO" replace the stored one; any other command keeps the previous
	 * value. The value is a list of "CODE:Label" pairs separated by commas.
	 */
	public static void setGotoCommand(String command)
	{
		if (command.contains("GOTO")) gotoCommand = command;
	}
	
	static MyLocationOverlay locationOverlay = null;
    @Override
    protected boolean isRouteDisplayed()
    {
        return false;
    }
	
	/**
	 * Formats the distance from the current fix to the target as whole tens of metres below 1000,
	 * e.g. 987 gives "980m". Larger values keep one decimal of km, e.g. 12345 becomes 123 and then
	 * "12.3km". A negative value or no fix gives "-". The text is posted to the UI thread, and the
	 * first call with startTimer schedules ResetTimerTask after 3000 ms.
	 */
	public static void updateDistance(boolean startTimer)
	{
		if ((scaleLabel != null) && (targetLongitude != 0) && (locationOverlay != null))
		{
			String distanceText = "-";
			GeoPoint pt = locationOverlay.getMyLocation();
			if (pt != null)
			{
				int dist = com.selvalix.mobile.MidletApp.gpsLookupRaw(pt.getLongitudeE6(), pt.getLatitudeE6(), targetLongitude, targetLatitude);
				if (dist < 0)
				{
					distanceText = "-";
				}
				else if (dist < 1000)
				{
					dist = (dist / 10) * 10;
					distanceText = "" + dist + "m";
				}
				else
				{
					dist = (dist / 100);
					distanceText = "" + (dist / 10) + "." + (dist % 10) + "km";
				}
			}
			CoreMapActivity.instance.runOnUiThread(new StatusTextUpdater(distanceText));
		}
		
		if ((startTimer) && (!timerStarted))
		{
        	Timer timer = new Timer();
        	timer.schedule(new ResetTimerTask(), 3000);
        	timerStarted = true;
		}
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Set first because updateDistance and the click listeners reach the activity through it.
        instance = this;
        selectedMarker = null;
        
        updateDistance(true);
        
        // The caption is a list of integers separated by "|", e.g. "1|5|7" gives iconCodes {1, 5,
        // 7}. A part that isn't a number throws, and nothing here catches it.
        String[] iconReferences = com.selvalix.mobile.Screen.split(config.caption, "|");
        com.selvalix.mobile.GameCanvas.iconCodes = new int[iconReferences.length];
        for (int i = 0; i < iconReferences.length; i++)
        {
        	com.selvalix.mobile.GameCanvas.iconCodes[i] = Integer.parseInt(iconReferences[i]);
        }
        
        mapView = new MapView(this, "YOUR_MAPS_API_KEY");
        mapView.setPadding(0, 0, 0, 0);
        mapView.setFocusable(true);
        mapView.setBuiltInZoomControls(true);
        mapView.setClickable(true);
        mapView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        
        infoBar = new LinearLayout(this);
        infoBar.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        infoBar.setGravity(Gravity.TOP);
        infoBar.setOrientation(LinearLayout.VERTICAL);
        
        titleView = new TextView(this);
        titleView.setPadding(5,  5,  5,  3);
        titleView.setTextColor(0xFFFFFFFF);
        titleView.setSingleLine();
        titleView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
        titleView.setBackgroundColor(0xBB000000);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        
        scaleLabel = new TextView(this);
        scaleLabel.setPadding(5,  0,  5,  5);
        scaleLabel.setTextColor(0xFFCCCCCC);
        scaleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(titleView.getTextSize() * 0.8));
        scaleLabel.setText("150 km");
        scaleLabel.setSingleLine();
        scaleLabel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
        scaleLabel.setBackgroundColor(0xBB000000);
        
        infoBar.addView(titleView);
        infoBar.addView(scaleLabel);
        
        // Starts hidden.
        infoBar.setVisibility(View.INVISIBLE);
        
        // The smaller screen side chooses the label font and the icon size: up to 320 uses the
        // small font, up to 400 the normal one, and anything larger uses the large font with
        // 48-pixel icons.
        int minWidth = Math.min(getWindowManager().getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay().getHeight());
        
        int buttonWidth = 32;
        if (minWidth <= 320)
        {
        	// QVGA
        	LabelDrawable.configurePaints(false, true);
        	buttonWidth = 32;
        }
        else if (minWidth <= 400)
        {
        	LabelDrawable.configurePaints(false, false);
        	buttonWidth = 32;
        }
        else
        {
        	LabelDrawable.configurePaints(true, false);
        	buttonWidth = 48;
        }
        // Button height is the font height plus 10 plus the icon size, e.g. font height + 58 on
        // large screens.
        int buttonHeight = LabelDrawable.getFontHeight() + 10 + buttonWidth;
        
        FrameLayout buttonLayout = new FrameLayout(this);
        buttonLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        buttonLayout.setBackgroundColor(0xFF000000);
        buttonLayout.setBackgroundDrawable(new PanelDrawable(buttonHeight));
        buttonLayout.setPadding(0, 0, 0, 0);
        
        LinearLayout buttonInnerLayout = new LinearLayout(this);
        buttonInnerLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, Gravity.CENTER_HORIZONTAL));
        buttonInnerLayout.setPadding(0, 0, 0, 0);
        
        try
        {
        	// Each pair must hold a colon. A pair without one throws on pair[1], which ends the
        	// loop: buttons added before it stay in the strip, and later slots of buttonKeys and
        	// buttons stay null.
        	String[] buttonPairs = gotoCommand.split("\\,");
        	buttonKeys = new String[buttonPairs.length];
        	buttons = new Button[buttonPairs.length];
        	int buttonIndex = 0;
        	for (String buttonPair : buttonPairs)
        	{
        		String buttonIcon = "map";
        		String[] pair = buttonPair.split("\\:");
        		String buttonCode = pair[0];
        		String buttonLabel = pair[1];
        		if (buttonCode.equalsIgnoreCase("SELPOI")) buttonIcon = "gps";
        		if (buttonCode.equalsIgnoreCase("MYPOS")) buttonIcon = "home";
        		if (buttonCode.equalsIgnoreCase("GOTO")) buttonIcon = "goto";
        		if (buttonCode.equalsIgnoreCase("NAVI")) buttonIcon = "map";
        		
        		Button b = new Button(this);
 		        StateListDrawable states = new StateListDrawable();
 		        LabelDrawable label = new LabelDrawable(buttonWidth + "_" + buttonIcon, buttonLabel);
 		        // The pressed and default states share one drawable, so a pressed button looks the
 		        // same as a released one.
 		        states.addState(new int[] { android.R.attr.state_pressed }, label);
 		        states.addState(StateSet.WILD_CARD, label);
 		        b.setBackgroundDrawable(states);
 		        b.setWidth(label.getIntrinsicWidth());
 		        b.setLayoutParams(new LinearLayout.LayoutParams(label.getIntrinsicWidth(), buttonHeight, 1));
        		b.setPadding(0, 0, 0, 0);
        		// Buttons start disabled.
        		b.setEnabled(false);
        		
        		buttonInnerLayout.addView(b);
        		buttonKeys[buttonIndex] = buttonCode;
        		buttons[buttonIndex] = b;
        		buttonIndex++;
        		
        		// Each known code gets its own listener; an unknown code gets the "map" icon and
        		// no listener.
        		if (buttonCode.equalsIgnoreCase("MYPOS")) b.setOnClickListener(new CenterMapClickListener(this));
        		if (buttonCode.equalsIgnoreCase("NAVI")) b.setOnClickListener(new NavigateClickListener(this));
            	if (buttonCode.equalsIgnoreCase("SELPOI")) b.setOnClickListener(new MyLocationClickListener(this));
            	if (buttonCode.equalsIgnoreCase("GOTO")) b.setOnClickListener(new SelectPoiClickListener(this));
        	}
        }
        catch (Exception e)
        {
        	
        }
        
        buttonLayout.addView(buttonInnerLayout);
        
        FrameLayout mapLayout = new FrameLayout(this);
        // Zero height with weight 1 lets the map fill whatever space the button strip leaves.
        mapLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0, 1.0f));
        mapLayout.addView(mapView);
        mapLayout.addView(infoBar);
        
        LinearLayout fullLayout = new LinearLayout(this);
        fullLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, Gravity.CENTER_HORIZONTAL));
        fullLayout.setOrientation(LinearLayout.VERTICAL);
        fullLayout.addView(mapLayout);
        fullLayout.addView(buttonLayout);
        
        setContentView(fullLayout);

        PoiOverlay overlay = new PoiOverlay(this);
        int targetIndex = -1;

        // Maximum 1000 items
        int[] tapItemsX = new int[1000];
        // Reaching a 1001st shown point throws on these arrays, and the catch below then stops
        // reading; points loaded before that are kept.
        int[] tapItemsY = new int[1000];
        String[] names = new String[1000];
        int itemCount = 0;
        
        byte[] mapData = com.selvalix.mobile.MidletApp.readAsset("files/map" + mapIndex);

        if (mapData != null)
        {
			try
			{
				ByteArrayInputStream bis = new ByteArrayInputStream(mapData);
				DataInputStream dis = new DataInputStream(bis);
				
				String rawLine;
				while (dis.available() != 0)
				{
					// Each record is a string whose fields are separated by "|"; the first field
					// selects the record type.
					rawLine = com.selvalix.mobile.GameCanvas.readString(dis);
					
					String[] values = com.selvalix.mobile.Screen.split(rawLine, "|");
					
					// t: trace line segments, p: points of interest
					if (values[0].equals("t"))
					{
						// Drawn only when the record's page id equals mapPageIds[mapIndex]; "y" in
						// field 3 turns drawing on. From field 4 on come x,y pairs, and
						// consecutive points are joined. For example,
						// "t|3|ff0000|y|10|20|30|40|50|60" has 3 points and gives 2 segments.
						if (Integer.parseInt(values[1]) == com.selvalix.mobile.GameCanvas.mapPageIds[mapIndex])
						{
							int color = Integer.parseInt(values[2], 16);
							boolean mustDraw = values[3].equals("y");
							int elementCount = (values.length - 4) / 2;
							for (int i = 0; i < elementCount - 1; i++)
							{
								int offset = 4 + i * 2;
								if (mustDraw)
								{
									int x1 = Integer.parseInt(values[offset]);
									int y1 = Integer.parseInt(values[offset + 1]);
									int x2 = Integer.parseInt(values[offset + 2]);
									int y2 = Integer.parseInt(values[offset + 3]);
									// GeoPoint takes latitude first, so each y is passed before
									// its x.
									mapView.getOverlays().add(new RouteOverlay(new GeoPoint(y1, x1), new GeoPoint(y2,  x2), color));
								}
							}
						}
					}
					
					if (values[0].equals("p"))
					{
						// The language must match exactly. The category in field 2 doubles as the
						// marker colour and must appear in poiCategories[mapIndex] unless that
						// list is null. A non-null filterKind replaces the category check with an
						// exact match on field 3.
						if (values[1].equals(com.selvalix.mobile.GameCanvas.language))
						{
							int poiColor = Integer.parseInt(values[2]);
							
							boolean mustAdd = (com.selvalix.mobile.GameCanvas.poiCategories[mapIndex] == null);
							if (!mustAdd)
							{
								for (int i = 0; i < com.selvalix.mobile.GameCanvas.poiCategories[mapIndex].length; i++)
								{
									if (com.selvalix.mobile.GameCanvas.poiCategories[mapIndex][i].equals(values[2]))
									{
										mustAdd = true;
										break;
									}
								}
							}
							if (com.selvalix.mobile.GameCanvas.filterKind != null)
							{
								mustAdd = false;
								if (com.selvalix.mobile.GameCanvas.filterKind.equals(values[3])) mustAdd = true;
							}
							if (mustAdd)
							{
								boolean defaultEnable = values[4].equals("y");
								int x = Integer.parseInt(values[5]);
								int y = Integer.parseInt(values[6]);
								
								// Only points with "y" in field 4 are shown. The index of each
								// shown point in the tap arrays equals its item index in the
								// overlay.
								if (defaultEnable)
								{
									tapItemsX[itemCount] = x;
									tapItemsY[itemCount] = y;
									names[itemCount] = values[3].toUpperCase();
									GeoPoint point = new GeoPoint(y, x);
									
									overlay.addItem(
										new PoiOverlayItem(point, values[7], values[8], values[8], itemCount, values[3].toUpperCase()),
										1, poiColor);
									
									itemCount++;
								}
							}
						}
					}
					
					// Stops once the stream is empty. Any parse error jumps to the catch and keeps
					// whatever was loaded up to then.
					if (dis.available() <= 0) break;
				}
				
				dis.close();
			}
			catch (Exception e)
			{
			}
        }
        
        // Overlays are drawn in list order, so points appear above routes, and the location
        // overlay added later appears above both.
        mapView.getOverlays().add(overlay);
        
        // -9998 marks an unset user position. A set geographic one gets its own white marker
        // and becomes the centre below.
        if ((com.selvalix.mobile.GameCanvas.selectionX[mapIndex] != -9998) && (com.selvalix.mobile.GameCanvas.selectionGeographic[mapIndex]))
        {
        	// useri centras - pridedam!
        	GeoPoint point = new GeoPoint(com.selvalix.mobile.GameCanvas.selectionY[mapIndex], com.selvalix.mobile.GameCanvas.selectionX[mapIndex]);
        	overlay.addItem(new PoiOverlayItem(point, "", "", "", -1, ""), 4, 0xffffffff);
        }
        
        locationOverlay = new MyLocationOverlay(this, mapView);
        locationOverlay.disableCompass();
        locationOverlay.enableMyLocation();
        // Location updates start here, and RefreshRunnable runs on the first fix.
        locationOverlay.runOnFirstFix(new RefreshRunnable(this));
        mapView.getOverlays().add(locationOverlay);
        
        int targetX = 0;
        int targetY = 0;
        
        if ((!centerData[5].equals("-")) && (!centerData[5].equals("n")))
        {
	        targetX = Integer.parseInt(centerData[6]);
	        targetY = Integer.parseInt(centerData[7]);
        }
        
        System.out.println("STANDARD CENTER: " + targetX + "x" + targetY);
        
        // A saved name is moved into filterKind only after loading has finished. Here it does not
        // filter points; it only chooses which named point to centre on and tap below.
        if (com.selvalix.mobile.GameCanvas.savedName[mapIndex] != null)
        {
            com.selvalix.mobile.GameCanvas.filterKind = com.selvalix.mobile.GameCanvas.savedName[mapIndex];
            com.selvalix.mobile.GameCanvas.savedName[mapIndex] = null;
        }
        
        // Centre priority is user position, then named POI, then the centre saved on back. A centre
        // set by the page further down overrides all of them.
        if (com.selvalix.mobile.GameCanvas.selectionX[mapIndex] != -9998)
        {
        	// A user position that isn't geographic keeps the default centre.
        	if (com.selvalix.mobile.GameCanvas.selectionGeographic[mapIndex])
        	{
	        	targetX = com.selvalix.mobile.GameCanvas.selectionX[mapIndex];
	        	targetY = com.selvalix.mobile.GameCanvas.selectionY[mapIndex];
        	}
        	System.out.println("LASTME CENTER: " + targetX + "x" + targetY);
        }
        else if (com.selvalix.mobile.GameCanvas.filterKind != null)
        {
        	System.out.println("SELECTED POINT: " + com.selvalix.mobile.GameCanvas.filterKind);
        	targetIndex = -1;
        	for (int i = 0; i < itemCount; i++)
        	{
        		System.out.println(com.selvalix.mobile.GameCanvas.filterKind + " vs. " + names[i]);
        		if (com.selvalix.mobile.GameCanvas.filterKind.equals(names[i]))
        		{
        			targetIndex = i;
        			break;
        		}
        	}
        	if (targetIndex != -1)
        	{
        		targetX = tapItemsX[targetIndex];
        		targetY = tapItemsY[targetIndex];
        		// Marks the tap as pending with -9977 and the matched point's index; filterKind is
        		// cleared whether or not a point matched.
        		com.selvalix.mobile.GameCanvas.pendingTapX[mapIndex] = -9977;
        		com.selvalix.mobile.GameCanvas.pendingTapY[mapIndex] = targetIndex;
				// atliekam bakstelėjimą!
				System.out.println("Taping on " + targetIndex);
	            overlay.onTap(targetIndex);
        		
        		System.out.println("BACK CENTER: " + targetX + "x" + targetY);
        	}
        	com.selvalix.mobile.GameCanvas.filterKind = null;
        }
        else
        {
        	if (com.selvalix.mobile.GameCanvas.savedX[mapIndex] != -9998)
        	{
	        	if (pendingTap != null)
	        	{
	        		targetIndex = -1;
	            	for (int i = 0; i < itemCount; i++)
	            	{
	            		System.out.println(pendingTap + " vs. " + names[i]);
	            		if (pendingTap.equals(names[i]))
	            		{
	            			targetIndex = i;
	            			break;
	            		}
	            	}
	            	if (targetIndex != -1)
	            	{
	    				// atliekam bakstelėjimą!
	    	            overlay.onTap(targetIndex);
	            	}
	        		pendingTap = null;
	        	}
	        	// The saved centre is used once, because savedX is reset to -9998 right after.
	        	targetX = com.selvalix.mobile.GameCanvas.savedX[mapIndex];
	        	targetY = com.selvalix.mobile.GameCanvas.savedY[mapIndex];
	        	com.selvalix.mobile.Screen.resetItems = true;
	            System.out.println("SAVE CENTER: " + targetX + "x" + targetY);
        	}
        	com.selvalix.mobile.GameCanvas.savedX[mapIndex] = -9998;
        }
        
        // centerX and centerY replace the centre only when centerGeographic is set, and
        // centerX is consumed either way.
        if (com.selvalix.mobile.Screen.centerX != -1)
        {
        	if (com.selvalix.mobile.Screen.centerGeographic)
        	{
        		targetX = com.selvalix.mobile.Screen.centerX;
        		targetY = com.selvalix.mobile.Screen.centerY;
        	}
        	com.selvalix.mobile.Screen.centerX = -1;
        }
        
        System.out.println("CENTGER: " + targetX + " x " + targetY);
        GeoPoint point = new GeoPoint(targetY, targetX);
        mapView.getController().setCenter(point);
        
        // The first opening of a map uses zoom 17; after that the zoom saved in zoomLevel is used.
        if (!com.selvalix.mobile.GameCanvas.externalZoomSet[mapIndex])
        {
            mapView.getController().setZoom(17);
        	com.selvalix.mobile.GameCanvas.externalZoomSet[mapIndex] = true;
        }
        else
        {
            mapView.getController().setZoom(com.selvalix.mobile.GameCanvas.zoomLevel[mapIndex]);
        }
        
        System.out.println("SETTING GMAP WASPREVIOUS TO TRUE");
        // Stays true while the map is showing and is set back to false when back is pressed.
        com.selvalix.mobile.Screen.wasPrevious = true;
	}

    /**
     * Back is consumed in onKeyDown and onKeyUp, so this only logs.
     */
    public void onBackPressed()
    {
        System.out.println("KEYBACK: FROM BACKPRESSED");
    }
    
    /**
     * Set on a back key-down seen by this activity, so a back release left over from the previous
     * screen doesn't close the map.
     */
    private boolean keyBackPending = false;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            keyBackPending = true;
        	return true;
        }
        else
        {
        	return super.onKeyDown(keyCode, event);
        }
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
        	if (keyBackPending)
        	{
            	if (com.selvalix.mobile.MidletApp.loader != null)
            	{
                	// If the loader is null, nothing is saved and the activity stays open, but the
                	// pending flag is still cleared.
                	com.selvalix.mobile.MidletApp.loader.navigate(-7);
                	
                	com.selvalix.mobile.GameCanvas.clearMapState();
            		
		        	if (com.selvalix.mobile.GameCanvas.clearSelectionOnLeave[mapIndex])
		        	{
		        		// With -9998 set, the next opening no longer prefers the user position and
		        		// can fall through to the saved centre.
		        		com.selvalix.mobile.GameCanvas.selectionX[mapIndex] = - 9998;
		        	}
		        	
		        	if ((com.selvalix.mobile.GameCanvas.discardTrackOnLeave[mapIndex]) && (!com.selvalix.mobile.GameCanvas.historyEnabled))
		        	{
		        		System.out.println("DISCARD TRACE");
		        		// With -2 stored, trace records match only if their page id is -2.
		        		com.selvalix.mobile.GameCanvas.mapPageIds[mapIndex] = -2;
		        	}
		        	
		        	// Stored in microdegrees, together with the zoom, so the saved-centre branch
		        	// and the zoom branch of onCreate can restore this view.
		        	com.selvalix.mobile.GameCanvas.savedX[mapIndex] = mapView.getMapCenter().getLongitudeE6();
		        	com.selvalix.mobile.GameCanvas.savedY[mapIndex] = mapView.getMapCenter().getLatitudeE6();
		            com.selvalix.mobile.GameCanvas.zoomLevel[mapIndex] = mapView.getZoomLevel();
		            System.out.println("SETTING GMAP WASPREVIOUS TO FALSE");
		            com.selvalix.mobile.Screen.wasPrevious = false;
		            
		            finish();
            	}
            }
        	keyBackPending = false;
        	return true;
        }
        else
        {
        	return super.onKeyUp(keyCode, event);
        }
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    	// Location updates stop while the activity is paused and start again in onResume; the
    	// compass stays off in both.
    	locationOverlay.disableCompass();
    	locationOverlay.disableMyLocation();
    }

    @Override
    protected void onResume()
    {
    	super.onResume();
    	locationOverlay.disableCompass();
    	locationOverlay.enableMyLocation();
    }
}
