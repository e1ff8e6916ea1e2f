/*
 * Plain JUnit tests of the playback rules in Playlist and TimeFormatter, with no Android runtime.
 * Each test builds a playlist of asset tracks with one repeat mode, sets the current index and
 * checks what next and previous return and where the index ends up.
 */
package com.nortetec.Sholawat.Nissa.Sabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The rules playback rests on: moving through a playlist by its modes, and the time text. */
public class PlaylistOrderTest {

	/**
	 * Tracks are named t0.wav/T0 upwards, all of type ASSET.
	 */
	private static Playlist playlist(int size, Playlist.RepeatMode repeat) {
		List<AudioItem> items = new ArrayList<AudioItem>();
		for (int i = 0; i < size; i++) {
			items.add(new AudioItem("t" + i + ".wav", "T" + i, "", AudioItem.TrackType.ASSET));
		}
		Playlist playlist = new Playlist("folder", items);
		playlist.repeatMode = repeat;
		return playlist;
	}

	@Test
	public void repeatOffStopsAfterTheLastTrackAndBeforeTheFirst() {
		Playlist p = playlist(3, Playlist.RepeatMode.OFF);
		p.setCurrentIndex(2);
		// An automatic advance from the last track fails and leaves the index at 2.
		assertFalse(p.next(Playlist.AdvanceSource.AUTOMATIC));
		assertEquals(2, p.getCurrentIndex());
		p.setCurrentIndex(0);
		assertFalse(p.previous());
		// From the first track, previous fails but a manual next still moves to 1.
		assertTrue(p.next(Playlist.AdvanceSource.MANUAL));
		assertEquals(1, p.getCurrentIndex());
	}

	@Test
	public void repeatAllWrapsBothWays() {
		Playlist p = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
		p.setCurrentIndex(2);
		assertTrue(p.next(Playlist.AdvanceSource.AUTOMATIC));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.previous());
		assertEquals(2, p.getCurrentIndex());
	}

	@Test
	public void repeatOneReplaysAtTheEndButTheUserCanStillMoveOn() {
		Playlist p = playlist(3, Playlist.RepeatMode.ONE_TRACK);
		p.setCurrentIndex(1);
		// An automatic advance in ONE_TRACK mode replays index 1; a manual one moves to 2.
		assertTrue(p.next(Playlist.AdvanceSource.AUTOMATIC));
		assertEquals(1, p.getCurrentIndex());
		assertTrue(p.next(Playlist.AdvanceSource.MANUAL));
		assertEquals(2, p.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEveryTrackOnceStartingFromTheCurrentOne() {
		Playlist p = playlist(8, Playlist.RepeatMode.OFF);
		p.playlistMode = Playlist.PlaylistMode.SHUFFLE;
		p.setCurrentIndex(5);
		// Shuffling after setting index 5 keeps track 5 current, and the loop checks that no index
		// comes twice.
		p.shuffle();
		Set<Integer> played = new HashSet<Integer>();
		played.add(p.getCurrentIndex());
		while (p.next(Playlist.AdvanceSource.AUTOMATIC)) {
			assertTrue(played.add(p.getCurrentIndex()));
		}
		assertEquals(8, played.size());
	}

	@Test
	public void timeIsMinutesAndTwoDigitSeconds() {
		assertEquals("0:00", TimeFormatter.format(-1));
		// 65999 ms is truncated to 65 s, giving "1:05"; 3660000 ms is 61 minutes, not folded into
		// hours; a negative time shows "0:00".
		assertEquals("1:05", TimeFormatter.format(65999));
		assertEquals("61:00", TimeFormatter.format(3660000));
	}
}
