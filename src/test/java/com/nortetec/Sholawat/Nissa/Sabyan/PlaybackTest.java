/*
 * Robolectric tests of playback as a user drives it on the screens: tapping rows, pressing
 * controls, choosing menu items, while AudioService is observed. Each test gets a new AppHost, the
 * AudioService and the first launcher screen, whose rows are laid out before any tap. The
 * simulated clock is moved with host.advance in steps of AppHost.TRACK_MILLIS plus a margin to end
 * tracks, and host.runUntil waits for the service state each step expects. Tests that need the
 * feed-backed second screen start a StandInServer themselves and stop it in a finally block.
 */
package com.nortetec.Sholawat.Nissa.Sabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private AppHost host;
	private Activity screen;
	private AudioService service;

	@Before
	public void startScreen() throws Exception {
		host = new AppHost();
		service = host.service(AudioService.class);
		// rowTitles lays the list out, so tapRow's getChildAt finds row views; without it the list
		// has no children.
		screen = ScreensStartTest.launch(ScreensStartTest.launcherIntents().get(0));
		ScreensStartTest.rowTitles(screen);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * The row index is a child view index, so only rows already laid out can be tapped.
	 */
	private void tapRow(int index) {
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index).performClick();
		host.runUntil("playing", () -> service.isPlaying());
	}

	// The titles played from the tapped row on, until the player stops (repeat is off).
	private List<String> playedFrom(int row) {
		tapRow(row);
		List<String> played = new ArrayList<String>();
		while (service.isPlaying()) {
			played.add(service.getCurrentItem().title);
			host.advance(AppHost.TRACK_MILLIS + 200);
			host.runUntil("the next track or the end", () -> service.isPlaying() || service.isStopped());
		}
		return played;
	}

	private void assertEveryTrackOnceFrom(int row) {
		List<String> titles = ScreensStartTest.rowTitles(screen);
		List<String> played = playedFrom(row);
		assertEquals(titles.get(row), played.get(0));
		// Together with the set comparison, equal counts mean every listed title played and none
		// twice, assuming the titles differ.
		assertEquals(titles.size(), played.size());
		assertEquals(new HashSet<String>(titles), new HashSet<String>(played));
	}

	@Test
	public void withShuffleOnEveryTrackPlaysOnceFromTheTappedRowOnBothScreens() throws Exception {
		// Shuffle is switched on once and stays on for every row and for the second screen.
		screen.findViewById(R.id.indicator_shuffle).performClick();
		for (int row = 0; row < 3; row++) {
			assertEveryTrackOnceFrom(row);
		}
		// The other screen's playlist is expanded with the saved shuffle mode.
		StandInServer server = StandInServer.start();
		try {
			// The second screen reads the shuffle mode saved by the click above when its playlist
			// is expanded.
			screen = expandedScreen();
			assertEveryTrackOnceFrom(1);
		} finally {
			server.stop();
		}
	}

	private Activity expandedScreen() throws Exception {
		Activity expanded = ScreensStartTest.launch(ScreensStartTest.launcherIntents().get(1));
		final RecyclerView list = (RecyclerView) expanded.findViewById(R.id.recycler);
		// Waits for six adapter items, the feed's episodes added to the list, before reading rows.
		host.runUntil("the feed's episodes", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6);
		ScreensStartTest.rowTitles(expanded);
		return expanded;
	}

	@Test
	public void tappedTrackPlaysPausesAndMovesOnAtItsEnd() {
		tapRow(1);
		assertEquals("Track Two", text(R.id.track_title));
		// Total time is the track length formatted by TimeFormatter.
		assertEquals("0:03", text(R.id.time_total));
		assertTrue(shown(R.id.pause) && !shown(R.id.play));

		android.widget.SeekBar seekBar = (android.widget.SeekBar) screen.findViewById(R.id.seekbar);
		// Calls the listener as if the user dragged to 1500 ms; the service position and the bar
		// must both land on 1500, shown as "0:01" since seconds are truncated.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		host.runUntil("seek", () -> service.getPosition() == 1500 && seekBar.getProgress() == 1500);
		assertEquals("0:01", text(R.id.time_current));

		screen.findViewById(R.id.pause).performClick();
		host.runUntil("paused", () -> service.isPaused());
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		host.advance(600);
		// After 600 ms in pause the current-time text is invisible.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

		screen.findViewById(R.id.play).performClick();
		host.runUntil("playing again", () -> service.isPlaying());
		host.advance(AppHost.TRACK_MILLIS + 200);
		// Playing resumes from the seek point, and the end of Track Two moves on to Track Three.
		host.runUntil("next track", () -> service.isPlaying());
		assertEquals("Track Three", text(R.id.track_title));

		// With repeat off, the last track's end stops the player.
		host.advance(AppHost.TRACK_MILLIS + 200);
		// No wait is needed: advancing past the last track's end already leaves the player
		// stopped.
		assertTrue(service.isStopped());
		assertTrue(shown(R.id.play));
	}

	@Test
	public void nextPrevAndStopGoThroughTheService() {
		tapRow(0);
		screen.findViewById(R.id.next).performClick();
		host.runUntil("second track", () -> service.isPlaying() && service.getCurrentItem().title.equals("Track Two"));
		screen.findViewById(R.id.prev).performClick();
		host.runUntil("first track", () -> service.isPlaying() && service.getCurrentItem().title.equals("Track One"));
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.runUntil("stopped", () -> service.isStopped());
		// Stopping empties the title view.
		assertEquals("", text(R.id.track_title));
	}

	@Test
	public void repeatAndShuffleSwitchPersistAndToast() {
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		// The modes persist in the preferences file named after the AudioActivity class, under
		// REPEAT_MODE and PLAYLIST_MODE.
		android.content.SharedPreferences prefs = screen.getSharedPreferences(
				"com.nortetec.Sholawat.Nissa.Sabyan.AudioActivity", Context.MODE_PRIVATE);
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));

		// With one track repeating, a track's end plays it again.
		tapRow(2);
		host.advance(AppHost.TRACK_MILLIS + 200);
		host.runUntil("repeat", () -> service.isPlaying());
		assertEquals("Track Three", service.getCurrentItem().title);

		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
	}

	@Test
	public void shareSendsWhatIsPlayingOrTheAppName() {
		// With nothing playing, the share text uses the app name in place of a title.
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)),
				share.getStringExtra(Intent.EXTRA_TEXT));

		tapRow(0);
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals(screen.getString(R.string.listening_to, "Track One"),
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void expandedPlaylistPlaysAFeedEpisodeAndItsRowMenuActs() throws Exception {
		StandInServer server = StandInServer.start();
		try {
			screen = expandedScreen();
			tapRow(4);
			AudioItem episode = service.getCurrentItem();
			assertEquals("Morning Tone", text(R.id.track_title));

			shadowOf(screen).clickMenuItem(R.id.share);
			// For a feed episode the share text also carries the episode's filename after a space.
			assertEquals(screen.getString(R.string.listening_to, "Morning Tone") + " " + episode.filename,
					shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
			// Emptying the title makes the share text fall back to the track_has_no_title string.
			episode.title = "";
			shadowOf(screen).clickMenuItem(R.id.share);
			assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.track_has_no_title)) + " " + episode.filename,
					shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

			// Refreshed with the feed unchanged, the playlist keeps the episode current and the next row follows it.
			Playlist before = service.getPlaylist();
			shadowOf(screen).clickMenuItem(R.id.refresh);
			// Compares by reference: a refresh replaces the playlist object with a new one.
			host.runUntil("the refreshed playlist", () -> service.getPlaylist() != before);
			assertEquals(4, service.getPlaylist().getCurrentIndex());
			host.advance(AppHost.TRACK_MILLIS);
			// The clock moves by exactly one track length here, and playback still reaches row 5
			// once that track ends.
			host.runUntil("the next row", () -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == 5);
			AudioItem next = service.getCurrentItem();

			// Row entries of groups 16, 15 and 17 on row 5 are checked to pause, resume the same
			// item, and stop.
			ScreensStartTest.chooseRowEntry(screen, 16, 5);
			host.runUntil("paused", () -> service.isPaused());
			ScreensStartTest.chooseRowEntry(screen, 15, 5);
			host.runUntil("resumed", () -> service.isPlaying() && service.getCurrentItem() == next);
			ScreensStartTest.chooseRowEntry(screen, 17, 5);
			host.runUntil("stopped", () -> service.isStopped());
		} finally {
			server.stop();
		}
	}
}
