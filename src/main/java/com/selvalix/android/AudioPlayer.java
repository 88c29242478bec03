/*
 * Plays bundled MP3 assets through one shared MediaPlayer held in static fields, so at most one
 * track sounds at a time. play either toggles pause on the current track, or stops the old one,
 * opens "audio/<name>.mp3" from the assets and starts it. When a track finishes, the completion
 * listener calls stop, which releases the player and clears the current track. playError records
 * the last failure, and getProgressText and isPlaying read it together with the player to report
 * the status of one named track.
 */
package com.selvalix.android;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

public final class AudioPlayer {
	
	    private static boolean playError = false;
	    private static String currentTrack = null;
	    private static MediaPlayer player = null;
	
	    /**
	     * Converts milliseconds to "mm:ss" and keeps at most two minute digits: 83500 ms is 83 s
	     * and gives "01:23", while 125 minutes shows as "12".
	     */
	    private static String formatTime(long trackTime) {
	        int seconds = (int) (trackTime / 1000l);
	        String secondsValue = String.valueOf(seconds%60);
	        String minutesValue = String.valueOf(seconds/60);
	        if ( minutesValue.length() > 2 ) minutesValue = minutesValue.substring(0,2);
	        if ( secondsValue.length() < 2 ) secondsValue = "0" + secondsValue;
	        if ( minutesValue.length() < 2 ) minutesValue = "0" + minutesValue;
	        return minutesValue + ":" + secondsValue;
	    }
	
	    // stop currently played track
	    public static void stop() {
	        if ( player != null ) {
	            try {
	                // State is cleared before stopping, so even if stop throws, no track counts as
	                // current.
	                currentTrack = null;
	                playError = false;
	                player.stop();				
	                player.release();
	                player = null;
	            } catch ( Exception e ) {
	                // A failed stop still releases the player, so the next play starts with a
	                // fresh one.
	                player.release();
	                player = null;
	            }
	        }
	    }
	
	    // plays a singular audio file
	    public static void play(String file) {
	        playError = false;
	        // same track: toggle pause and resume
	        if ( currentTrack != null && player != null ) {
	            if ( currentTrack.equals(file) ) {
	                try {
	                    if ( player.isPlaying() ) player.pause();
	                    else player.start();
	                } catch ( Exception e ) {
	                    playError = true;
	                }
	                return;
	            }
	        }
	        // stop the previous track first
	        if ( player != null ) {
	            try {
	                // stop also resets currentTrack, so if loading below fails, no track is left
	                // current.
	                stop();
	            } catch (Exception e) {}
	        }
	        // play the file
	        try {
	            System.out.println("PLAYING: /audio/" + file + ".mp3");
	            player = new MediaPlayer();
	        	try {
				player.reset(); 
			} catch (Exception e) {}	            
	            // load file as assetfd
	            AssetFileDescriptor afd = CoreAndroid.context.getAssets().openFd("audio/" + file + ".mp3");
	            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
	            afd.close();
	            // bind completion callback
	            player.setOnCompletionListener(new PlaybackCompletionListener());
	            // prepare blocks until the file is ready, and currentTrack is set only after start
	            // succeeds.
	            player.prepare();
	            player.start();            
	            currentTrack = file;
	        } catch ( Exception e ) {
	            playError = true;
	        }
	    }
	
	    public static String getProgressText(String audioFile) {
	        if ( player == null ) return "-";
	        if ( currentTrack == null ) return "-";
	        // The stored name is compared with its first three characters dropped, so callers pass
	        // the shorter name; any other name reads as "-".
	        if ( currentTrack.substring(3).equals(audioFile) ) {
	            if ( playError ) return "- E -";
	            String ret = "-";
	            try {
	                ret = formatTime(player.getCurrentPosition()) + " / " + formatTime(player.getDuration());
	            } catch (Exception e) {}
	            return ret;
	        }
	        return "-";
	    }
	
	    // return if we are still playing
	    public static boolean isPlaying(String audioFile) {
	        if ( player == null ) return false;
	        if ( currentTrack == null ) return false;
	        // Uses the same three-character rule as getProgressText; a flagged error reports false
	        // even though a player exists.
	        if ( currentTrack.substring(3).equals(audioFile) ) {
	            if ( playError ) return false;
	            boolean ret = false;
	            try {
	                ret = player.isPlaying();
	            } catch (Exception e) {}
	            return ret;
	        }
	        return false;
	    }
	
}
