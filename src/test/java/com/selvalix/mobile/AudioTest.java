/*
 * Checks audio items and the MidletApp audio calls against Robolectric's shadow MediaPlayer. It
 * covers play, pause and resume by taps, stop on leaving the page, the end of a track, a missing
 * file and the cached progress text.
 */
package com.selvalix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import com.selvalix.android.AudioPlayer;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioTest {

	/** The device's player: every track is two minutes long. */
	@Before
	public void trackLength() {
		// MediaInfo(120000, 0) gives every data source a duration of 120 000 ms, shown as 02:00,
		// and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(120000, 0));
	}

	/** J20: a tap plays the track and the item shows its progress; a second tap pauses, leaving stops. */
	@Test
	public void audioItemPlaysWithProgress() {
		App.start();
		App.follow("Actions", 5);
		MenuItem sound = App.item("Sound");
		App.tap(sound);
		// The test expects variant 2 while playing and 1 while paused.
		App.waitFor("playing", () -> MidletApp.isAudioPlaying("demo") && sound.variant == 2);
		assertEquals("00:00 / 02:00", MidletApp.audioProgress("demo"));
		App.tap(sound);
		App.waitFor("paused", () -> !MidletApp.isAudioPlaying("demo") && sound.variant == 1);
		App.tap(sound);
		App.waitFor("playing again", () -> MidletApp.isAudioPlaying("demo"));
		App.key(KeyEvent.KEYCODE_BACK);
		App.waitForPage(0);
		assertEquals("stopped on leaving", "-", AudioPlayer.getProgressText("demo"));
	}

	/** The end of the track resets the player; a file that is missing shows no progress. */
	@Test
	public void trackEndAndMissingFile() {
		App.start();
		App.follow("Actions", 5);
		App.tap(App.item("Sound"));
		App.waitFor("playing", () -> MidletApp.isAudioPlaying("demo"));
		// Moving the main looper's clock 121 s runs past the 120 s end, so completion fires.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
		assertFalse(MidletApp.isAudioPlaying("demo"));
		assertEquals("-", AudioPlayer.getProgressText("demo"));
		MidletApp.playAudio("missing");
		assertFalse(MidletApp.isAudioPlaying("missing"));
		assertEquals("-", MidletApp.audioProgress("missing"));
	}

	/** The progress text is read again only after 800 ms. */
	@Test
	public void progressTextIsCachedFor800ms() {
		App.start();
		MidletApp.playAudio("demo");
		assertEquals("00:00 / 02:00", MidletApp.audioProgress("demo"));
		// The looper's clock moves 65 s, so the player itself reports 01:05, but the cached text
		// stays at 00:00. Only 850 ms of real sleep lets it refresh, so the 800 ms are counted in
		// real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
		assertEquals("01:05 / 02:00", AudioPlayer.getProgressText("demo"));
		assertEquals("00:00 / 02:00", MidletApp.audioProgress("demo"));
		App.pause(850);
		assertEquals("01:05 / 02:00", MidletApp.audioProgress("demo"));
	}
}
