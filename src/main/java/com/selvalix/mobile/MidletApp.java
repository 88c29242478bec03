/*
 * Bridges the app's platform calls to Android through static helpers: GPS distance through a
 * pluggable source, navigation and share intents, length-prefixed record files, asset and URL
 * reads, and audio playback whose progress text is cached for up to 800 ms. The single instance
 * also runs the edit flow. onItemReady turns an item's pipe-separated params into an EditItem
 * holding an InputField or DateValue and shows it, which opens a dialog. onValueChanged then
 * writes the formatted result into loader.page and shows loader again. perform builds and shows
 * the GameCanvas on its first successful run and afterwards only flags the page for repaint.
 */
package com.selvalix.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.widget.Toast;

import com.selvalix.android.CoreAndroid;
import com.selvalix.android.CoreMapActivity;
import com.selvalix.android.MapHintBar;
import com.selvalix.android.YesNoDialog;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import unnamed.DateValue;
import unnamed.EditItem;
import unnamed.Image;
import unnamed.InputField;
import unnamed.PlatformRequest;
import unnamed.TextListener;
import unnamed.TextValue;

public final class MidletApp extends PlatformRequest implements TextListener {

	/**
	 * Created on the first successful perform call; mainCanvas refers to the same object.
	 */
	public static GameCanvas loader = null;
	public static GameCanvas mainCanvas = null;
	public static MidletApp instance = null;
	static GpsAbstract gps = null;
	
	/**
	 * Holds the last number onItemReady parsed from an N or P field's text; left unchanged when
	 * parsing fails.
	 */
	public static int numericValue = 0;
	
	public static boolean paused = false;
	
	/**
	 * Stays true until perform finishes the whole startup sequence, so a failed startup is retried
	 * on the next call.
	 */
	private boolean firstRun = true;

	/**
	 * The editor objects that onItemReady creates and onValueChanged reads back; both are nulled
	 * once the result is handled.
	 */
	private InputField pendingField = null;
	private DateValue pendingDate = null;
	/**
	 * 0 for text editing and 1 for date or time editing; onValueChanged uses it to choose where
	 * the result comes from.
	 */
	private byte mode = 0;
	/**
	 * Format code of the current edit; for dates, 1 means dd.mm.yyyy and 2 means HH:mm.
	 */
	private int format = 0;

	/**
	 * Own position used by gpsLookup; a longitude of -1 means no position is known yet.
	 */
	public static int gpsLongitude = -1;
	public static int gpsLatitude = -1;

	/**
	 * Set by startHintBar and cleared by stopHintBar.
	 */
	public static boolean running = false;
	
	public static String barConfig = null;
	
	public MidletApp() {		
		MidletApp.instance = this;
		GameCanvas.settings.put( "MIDLET_STARTED", "TRUE" );
		System.out.println("MIDLET CREATED!");
	}
	
	/**
	 * Returns -1 when no GPS source is set or no own position is stored yet (gpsLongitude == -1);
	 * otherwise it returns the distance in meters from the stored position.
	 */
	public static int gpsLookup(final int longitude, final int latitude) {
		return gps==null?-1:gpsLongitude==-1?-1:gps.distanceMeters(gpsLongitude, gpsLatitude, longitude, latitude);
	}

	/**
	 * Unlike gpsLookup, this uses both given points and needs no stored own position; it returns
	 * -1 only when no GPS source is set.
	 */
	public static int gpsLookupRaw(final int fromLongitude, final int fromLatitude, final int toLongitude, final int toLatitude) {
		return gps==null?-1:gps.distanceMeters(fromLongitude, fromLatitude, toLongitude, toLatitude);
	}
	
	
	/**
	 * Left-pads with zeros to two characters, so 7 becomes "07"; numbers with two or more digits
	 * pass unchanged.
	 */
	private static String padTwoDigits(int value) {
		String text = String.valueOf(value);
		while (text.length()<2) text = "0"+text;
		return text;
	}
	
	public static Image loadScaledImage(final String caption, final int maxSize) {
		return new Image(caption, maxSize);
	}
	
	
	/**
	 * Passes the values through CoreMapActivity's static fields, so they are set before
	 * CoreAndroid.launch() is called.
	 */
	public static void launchApp(int mapIndex, MenuItem config, String[] centerData ) {
		CoreMapActivity.mapIndex = mapIndex;
		CoreMapActivity.config = config;
		CoreMapActivity.centerData = centerData;
		CoreAndroid.launch();
	}

	public static void setGps(GpsAbstract gps) {
		MidletApp.gps = gps;
	}	

	public static void proceed(unnamed.Screen scr) {
		unnamed.Display.getInstance().show(scr);
	}	

	public static void showNavigationDialog(Object caller, String coords) {
		System.out.println("COORDS: "+coords);
		YesNoDialog.showDialog(caller, coords);
	}
	
	/**
	 * Accepts "longitude,latitude" or "longitude;latitude", as every caller gives them; both
	 * separators are turned into ';' before splitting. Parse errors are thrown to the caller
	 * because they happen outside the try.
	 */
	public static void openNavigation(final String coords, final String text, final boolean foot) {
		// Example: "13.4,52.5" becomes "13.4;52.5", giving lon 13.4 and lat 52.5; input with fewer
		// than two parts throws.
		String[] centerLL = coords.replace(',', ';').split("\\;");
		float lon = Float.parseFloat(centerLL[0]), lat = Float.parseFloat(centerLL[1]);

		try {
			// The query puts latitude first: with foot set the URI is
			// google.navigation:mode=w&q=52.5,13.4, otherwise google.navigation:&q=52.5,13.4.
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
					Uri.parse(
							"google.navigation:"+
			                (foot?"mode=w":"")+
			                "&q="+lat+","+lon));
			CoreAndroid.activity.startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(CoreAndroid.activity, text, Toast.LENGTH_SHORT).show();
		}
	}

	public static boolean isGpsAvailable() {
		return gps != null;
	}
	
	/**
	 * Writes a 4-byte length followed by the bytes, and the key "score" maps to the file name
	 * "_score.rms". Only that name reaches openFileOutput, so the record lands in the app's
	 * private files area and replaces any earlier one. Returns false on any exception.
	 */
	public static boolean saveRecord(final String key, final byte[] data) {
		boolean ret = false;
		try {
			File dir = CoreAndroid.activity.getDir("rms", Context.MODE_PRIVATE);
			File file = new File(dir, "_" + key + ".rms");
			FileOutputStream fos = CoreAndroid.activity.openFileOutput(file.getName(),
					Context.MODE_PRIVATE);
			DataOutputStream dos = new DataOutputStream(fos);
			dos.writeInt(data.length);
			dos.write(data);
			dos.close();
			fos.close();
			ret = true;
		} catch (Exception e) {
		}
		return ret;
	}

	
	/**
	 * Reads the length prefix written by saveRecord, then up to that many bytes. A missing file or
	 * any read error yields null.
	 */
	public static byte[] loadRecord(final String key) {		
		byte[] ret = null;
		try {
			File dir = CoreAndroid.activity.getDir("rms", Context.MODE_PRIVATE);
			File file = new File(dir, "_" + key + ".rms");
			FileInputStream fis;
			fis = CoreAndroid.activity.openFileInput(file.getName());
			DataInputStream din = new DataInputStream(fis);
			int size = din.readInt();
			ret = new byte[size];
			din.read(ret, 0, size);
			din.close();		
		} catch (Exception e) {
			ret = null;
		}	
		return ret;
	}
	
	
	/**
	 * Reads the whole response into memory in 4 KB chunks. A bad URL or any I/O failure returns
	 * null, never a partial array.
	 */
	public static byte[] downloadUrl(final String urlString) {
		byte[] ret = null;
		try {
			URL url = new URL(urlString);
			URLConnection connection = url.openConnection();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			InputStream is = connection.getInputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = is.read(buffer)) != -1) {
				bos.write(buffer, 0, count);
			}
			is.close();
			ret = bos.toByteArray();
		} catch (Exception ex) {
		}
		return ret;
	}	

	
	
	public static long now() {
		return System.currentTimeMillis();
	}
	
	
	/**
	 * Uses the same chunked read as downloadUrl, but from the APK assets; on failure it logs the
	 * name and returns null.
	 */
	public static byte[] readAsset(String asset) {
		byte[] ret = null;
		try {
			AssetManager am = CoreAndroid.activity.getAssets();
			InputStream is = am.open(asset);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			byte[] buffer = new byte[4096];
			int count;
			while ((count = is.read(buffer)) != -1) {
				bos.write(buffer, 0, count);
			}
			is.close();
			ret = bos.toByteArray();
		} catch (Exception ex) {
			System.out.println("Cannot load file '"+asset+"'.");
		}
		return ret;
	}
	
	
    /**
     * Drops the first character of the name, so "/data.bin" opens the asset "data.bin". The caller
     * owns the stream and must close it; the result is null on failure.
     */
    public static InputStream openAssetStream(final String assetName) {
    	InputStream ret = null;
    	try {
            AssetManager am = CoreAndroid.activity.getAssets();
            ret = am.open(assetName.substring(1));
    	} catch(Exception ex) {
			System.out.println("Cannot load data '"+assetName+"'.");
    	}
		return ret;
    }	
	
    
    /**
     * Resets the canvas height to the full display height.
     */
    public static void stopHintBar() {
    	running = false;
    	GameCanvas.screenHeight = unnamed.Display.height;
    }

    
    /**
     * Only the platform key is recognised; any other key yields the four-letter string "null", not
     * a null reference.
     */
    public static String platformProperty(final String key) {
    	if (key.equals("microedition.platform")) return "ANDROID";
    	return "null";
    }
    

    /**
     * Swapping in new maps forces the next audioProgress call to query AudioPlayer again.
     */
    public static void clearCaches() {
    	// Playback is stopped before both progress maps are dropped.
    	com.selvalix.android.AudioPlayer.stop();
    	timestamps = new HashMap();
    	cache = new HashMap();
    }
    
    
    /**
     * The flag and config are set first, then the bar layout is loaded for the current view size.
     */
    public static void startHintBar(final String config) {
    	MidletApp.running = true;
    	MidletApp.barConfig = config;
		MapHintBar.loadConfig(barConfig, CoreAndroid.view.getWidth(), CoreAndroid.view.getHeight());
    }

    
    public static boolean isAudioPlaying(final String audioFile) {
        return com.selvalix.android.AudioPlayer.isPlaying(audioFile);
    }
    
    
    /**
     * Per audio file, these hold the last progress text and the time it was fetched; audioProgress
     * reads and writes both.
     */
    private static HashMap timestamps = new HashMap();
    private static HashMap cache = new HashMap();
    
    /**
     * Returns the cached progress text unless it is older than 800 ms. Example: text fetched at
     * 1000 ms is returned as is by a call at 1500, while a call at 1801 asks AudioPlayer again and
     * restamps it.
     */
    public static String audioProgress(final String audioFile) {
    	String ret = (String)cache.get(audioFile);
    	if (ret == null) {
    		ret = com.selvalix.android.AudioPlayer.getProgressText(audioFile);
    		cache.put(audioFile, ret);
    		timestamps.put(audioFile, now());
    	} else {
    		Long ts = (Long)timestamps.get(audioFile);
    		if (ts == null || (now() - ts.longValue() > 800)) {
    			ret = com.selvalix.android.AudioPlayer.getProgressText(audioFile);
        		cache.put(audioFile, ret);
        		timestamps.put(audioFile, now());
    		}
    	}
    	
    	return ret;
    }
    

    /**
     * Returns the first five characters of the progress text; the text must be at least five
     * characters long or substring throws.
     */
    public static String audioElapsed(final String audioFile) {
    	return audioProgress(audioFile).substring(0, 5);
    }
    
    
    /**
     * Prefixes the current language, so "intro.mp3" with language "en" plays "en_intro.mp3". The
     * caches are reset so the next progress call reads fresh text.
     */
    public static void playAudio(final String audioFile) {
        com.selvalix.android.AudioPlayer.play(GameCanvas.language+"_"+audioFile);
        timestamps = new HashMap();
        cache = new HashMap();
    }
    
    
	/**
	 * Variant that passes no caller object to the dialog.
	 */
	public static void showNavigationDialog(String coords) {
		System.out.println("COORDS: "+coords);
		YesNoDialog.showDialog(coords);
	}

	
	/**
	 * Expects "title|subject|body": part 0 is the chooser title, part 1 the subject and part 2 the
	 * body. Fewer than three parts throws.
	 */
	public static void shareText(final String text) {
		final String[] parts = text.split("\\|");
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, parts[1]);
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, parts[2]);
		CoreAndroid.activity.startActivity(Intent.createChooser(sharingIntent, parts[0]));
	}
	
	/**
	 * item.params is "code|caption|label|initial|max": caption names the EditItem, label names the
	 * field, initial goes into the TextValue and max limits the text length. Code letters are
	 * case-insensitive. T is text (format 0) and H is format 3. N (format 2) and P (format 1) are
	 * numeric fields. Q is a date (dd.mm.yyyy) and W a time (HH:mm), both in mode 1. Any other
	 * code edits plain text.
	 */
	public final void onItemReady(MenuItem item) {
		mode = 0;
		String[] data = Screen.split(item.params, "|");
		data[0]=data[0].toUpperCase();

		// This local shadows the field until it is copied over after the code checks.
		int format = 0; 
		if (data[0].equals("T")) format = 0;
		if (data[0].equals("H")) format = 3;
		
		boolean forceNumber = false;
		if (data[0].equals("N")) { format = 2; forceNumber = true; }
		if (data[0].equals("P")) { format = 1; forceNumber = true; }		

		if (data[0].equals("Q")) { mode = 1; format = 1;  }
		if (data[0].equals("W")) { mode = 1; format = 2;  }
		this.format = format;
		
		EditItem editItem = new EditItem(data[1]);
		
		if (mode==0) {
			// Falls back to 50 when the fifth part is missing or is not a number.
			int maxLength = 50;

			try {
				maxLength = Integer.parseInt(data[4]);
			} catch (Exception ex) {
				maxLength = 50;
			}
			
			// a numeric field starts empty unless its current text parses as a number
			boolean clearValue = false;

			if (forceNumber) {
				clearValue = true;
				try {
					numericValue = Integer.parseInt(item.text);
					clearValue = false;
				} catch (Exception ex) {
				}
			}
			
			// Trims the current text to the limit, so a max of 5 turns "abcdefg" into "abcde".
			if (maxLength <= item.text.length()) item.text = item.text.substring(0, maxLength);
			pendingField = new InputField(data[2], clearValue ? "" : item.text, maxLength, format);
			editItem.setInputField(pendingField);
		}
		
		
		if (mode==1) {
			// Accepts "dd.mm", "dd.mm.yyyy" or "hh:mm". A missing year means the current one, and
			// any parse failure leaves d at the current time.
			String[] parts = Screen.split(item.text, ".");
			if (parts.length<2) parts = Screen.split(item.text, ":");
			
			int day = 0;
			int month = 0;
			int year = 0;

	        long d = System.currentTimeMillis();
	        Calendar today = Calendar.getInstance();			
	        today.setTimeInMillis(System.currentTimeMillis());
	        year = today.get(Calendar.YEAR);
	        
	        try {
		        day = Integer.parseInt(parts[0]);
		        month = Integer.parseInt(parts[1]);

		        if (parts.length>2) {
			        year = Integer.parseInt(parts[2]);
		        }
		        
		        if (format == 1) {
			        today.set(year, month-1, day);
			        d = today.getTimeInMillis();
		        }
				
		        if (format == 2) {
			        // For a time, the two numbers become hour and minute: "14:30" sets hour 14 and
			        // minute 30 on the year, month index 1, day 1.
			        today.set(year, 1, 1, day, month);
			        d = today.getTimeInMillis();
		        }
	        } catch (Exception ex) { }
			
			// setDate immediately renders d into the DateValue's display text in the chosen
			// format.
			pendingDate = new unnamed.DateValue(data[2], format);
			pendingDate.setDate(new Date(d));
			editItem.setDateValue(pendingDate);
		}
		
		// data[3] becomes the dialog's initial text when Display.show calls refresh.
		editItem.setValue(new TextValue( data[3] ));
		
		editItem.setListener(this);
		// Display.show sees an EditItem and opens its dialog instead of switching screens.
		unnamed.Display.getInstance().show(editItem);
	}
	
	@Override
	public final void onValueChanged(TextValue arg0) {
    	if (MidletApp.loader.page != null) {
    		String v = "";
    		if (mode==0) {
    			v = pendingField.text;
    		} else {
    	        Calendar today = Calendar.getInstance();
    	        today.setTimeInMillis(pendingDate.getDate().getTime());
    	        
    	        v = padTwoDigits(today.get(Calendar.DAY_OF_MONTH))+"."+
    	        	padTwoDigits(today.get(Calendar.MONTH)+1)+"."+
    	        	today.get(Calendar.YEAR);
    	        
    	        if (format == 2) {
    	        	v = padTwoDigits(today.get(Calendar.HOUR_OF_DAY))+":"+
    	        		padTwoDigits(today.get(Calendar.MINUTE));
    	        }
    		}
    		MidletApp.loader.page.setItemText(v);    		
    		MidletApp.loader.page.focusItem("EDIT");
    	} 	
		unnamed.Display.getInstance().show(MidletApp.loader);
		pendingField = null;
		pendingDate = null;
	}

	@Override
	public final void perform() {
		try {
			if (firstRun) {
				mainCanvas = MidletApp.loader = new GameCanvas();
				unnamed.Display.initPlatform();
				MidletApp.loader.loadGameData();
				firstRun = false;
				unnamed.Display.getInstance().show(MidletApp.loader);
			} else {
				// Later calls only ask the open page to repaint.
				if (MidletApp.loader != null && MidletApp.loader.page!=null) {				
					MidletApp.loader.page.repaint=true;
				}
			}		
		} catch (Exception e) {}
	}

	
}
