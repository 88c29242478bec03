/*
 * When a track ends, releases the shared player and clears its track.
 */
package com.selvalix.android;

import android.media.MediaPlayer;

final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
	@Override
	public final void onCompletion(MediaPlayer arg0) {
		AudioPlayer.stop();		
	}
}
