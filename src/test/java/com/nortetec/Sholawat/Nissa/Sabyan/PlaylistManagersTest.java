/*
 * Robolectric tests of the two screens' playlist managers, the services that load, expand, save
 * and cancel a screen's playlist and report each step by broadcast. Tests start screens or send
 * manager actions, then read the app's recorded broadcasts through broadcasts, which turns them
 * into strings such as "PLAYLIST_NOT_LOADED NOT_FOUND". Because the recorded list keeps growing
 * within a test, waits count its length and assertions take sublists by position. The Audio277427
 * feed is served by a StandInServer, or by heldFeed on the same port when the test needs a request
 * held open; the server field is stopped after each test if one was started.
 */
package com.nortetec.Sholawat.Nissa.Sabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
	/**
	 * Action and broadcast prefix of one manager; broadcasts matches on it plus "broadcast.".
	 */
	private static final String MANAGER_277427 = "com.nortetec.Sholawat.Nissa.Sabyan.Audio277427.PlaylistManager.";
	private static final String MANAGER_277424 = "com.nortetec.Sholawat.Nissa.Sabyan.Audio277424.PlaylistManager.";
	/**
	 * Extra keys share one prefix for both managers.
	 */
	private static final String EXTRA = "com.nortetec.Sholawat.Nissa.Sabyan.PlaylistManager.extra.";
	/**
	 * The six rows Audio277427 shows once its playlist is expanded, including the feed's episodes,
	 * in display order.
	 */
	private static final List<String> ROWS_277427 = Arrays.asList("Track A", "Track B", "Live Stream",
			"Evening Tone, Slow", "Morning Tone", "Night Tone");

	private final Application app = RuntimeEnvironment.getApplication();
	private AppHost host;
	private StandInServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Unlike AudioCacheTest.open, matches the full class name exactly, and returns a typed
	 * controller.
	 */
	static <T extends android.app.Activity> ActivityController<T> start(Class<T> screen) {
		for (Intent intent : ScreensStartTest.launcherIntents()) {
			if (intent.getComponent().getClassName().equals(screen.getName())) {
				return Robolectric.buildActivity(screen, intent).setup();
			}
		}
		throw new AssertionError(screen + " has no launcher intent");
	}

	// Audio277427 opened with the stand-in server up, once its expanded playlist is listed and saved.
	private ActivityController<Audio277427> listed277427() throws Exception {
		server = StandInServer.start();
		host = new AppHost();
		ActivityController<Audio277427> screen = start(Audio277427.class);
		host.runUntil("the expanded playlist listed and saved", () -> ROWS_277427.equals(ScreensStartTest.rowTitles(screen.get()))
				&& Audio277427_PlaylistManager.getStatus(app) == PlaylistStatus.SAVED);
		return screen;
	}

	// The manager's broadcasts so far, each as "ACTION" or "ACTION STATUS".
	private List<String> broadcasts(String manager) {
		List<String> list = new ArrayList<String>();
		// Iterates over a copy of the recorded broadcasts; the 10 characters skipped after the
		// manager prefix are "broadcast.", so an ERROR broadcast with STATUS ERROR_EXPANDING
		// becomes "ERROR ERROR_EXPANDING".
		for (Intent intent : new ArrayList<Intent>(shadowOf(app).getBroadcastIntents())) {
			if (intent.getAction().startsWith(manager + "broadcast.")) {
				String status = intent.getStringExtra(EXTRA + "STATUS");
				list.add(intent.getAction().substring(manager.length() + 10) + (status == null ? "" : " " + status));
			}
		}
		return list;
	}

	@Test
	public void audio277427ListsTheFeedEpisodesAndASecondStartLoadsThemFromTheSavedFile() throws Exception {
		ActivityController<Audio277427> first = listed277427();
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts(MANAGER_277427));
		AudioItem episode = Audio277427_PlaylistManager.getCachedPlaylist().getItem(3);
		assertEquals("http://localhost:18089/media/evening-tone.wav", episode.filename);
		assertTrue(episode.description.contains("Stand-in Ensemble"));
		// Closing the first screen records a save broadcast, which sits at index 3 ahead of the
		// second screen's load.
		first.pause().stop().destroy();
		// With the server stopped, the second start can only list the rows from the saved file.
		server.stop();
		Audio277427 second = start(Audio277427.class).get();
		host.runUntil("the saved playlist listed", () -> ROWS_277427.equals(ScreensStartTest.rowTitles(second)));
		assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts(MANAGER_277427).subList(3, 5));
	}

	@Test
	public void refreshReExpandsThePlaylistShowingItsProgress() throws Exception {
		ActivityController<Audio277427> controller = listed277427();
		Audio277427 screen = controller.get();
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		// No action view at rest; the ProgressBar shown while refreshing must be removed when the
		// refresh ends.
		assertNull(refresh.getActionView());
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(refresh.getActionView() instanceof ProgressBar);
		host.runUntil("the refresh ended", () -> refresh.getActionView() == null);
		// Five broadcasts means the three from opening plus the refresh's EXPANDED and SAVED.
		host.runUntil("the refreshed playlist saved", () -> broadcasts(MANAGER_277427).size() == 5);
		// Back after leaving: onStop saves the playlist, onRestart reloads the saved file.
		controller.pause().stop().restart().resume();
		// Eight means onStop's SAVED, onRestart's LOADED and one more SAVED after the refresh's
		// five.
		host.runUntil("reloaded", () -> broadcasts(MANAGER_277427).size() == 8);
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"),
				broadcasts(MANAGER_277427).subList(3, 8));
		assertEquals(ROWS_277427, ScreensStartTest.rowTitles(screen));
	}

	@Test
	public void aFeedThatCannotBeFetchedEndsTheRefreshInError() throws Exception {
		Audio277427 screen = listed277427().get();
		// With the server down the feed fetch fails; the earlier rows stay listed and the status
		// becomes ERROR_EXPANDING.
		server.stop();
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(refresh.getActionView() instanceof ProgressBar);
		host.runUntil("the refresh ended", () -> refresh.getActionView() == null);
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio277427_PlaylistManager.getStatus(app));
		assertEquals("ERROR ERROR_EXPANDING", broadcasts(MANAGER_277427).get(3));
		assertEquals(ROWS_277427, ScreensStartTest.rowTitles(screen));
	}

	// A feed on the stand-in's port that counts asked down when asked, and answers once answer is.
	static HttpServer heldFeed(CountDownLatch asked, CountDownLatch answer) throws IOException {
		HttpServer feed = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18089), 0);
		feed.createContext("/", exchange -> {
			asked.countDown();
			try {
				answer.await();
			} catch (InterruptedException e) {
				// Restores the interrupt flag and still sends the response.
				Thread.currentThread().interrupt();
			}
			byte[] rss = "<rss><channel><item><title>T</title><enclosure url=\"http://localhost:18089/t.wav\" type=\"audio/wav\"/></item></channel></rss>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, rss.length);
			exchange.getResponseBody().write(rss);
			exchange.close();
		});
		feed.start();
		return feed;
	}

	@Test
	public void cancelStopsAnExpandUnderWay() throws Exception {
		CountDownLatch asked = new CountDownLatch(1);
		CountDownLatch answer = new CountDownLatch(1);
		HttpServer feed = heldFeed(asked, answer);
		try {
			host = new AppHost();
			start(Audio277427.class);
			host.runUntil("the feed asked for", () -> asked.getCount() == 0);
			// The cancel is sent while the feed request is still blocked in heldFeed.
			app.startService(new Intent(MANAGER_277427 + "action.CANCEL", null, app, Audio277427_PlaylistManager.class));
			// The cancel must be delivered before the feed answers, or the expansion would finish
			// and be saved.
			host.deliverStartedServices();
			answer.countDown();
			// Two broadcasts: the initial NOT_FOUND and the cancellation error; no EXPANDED
			// follows.
			host.runUntil("the expand ended", () -> broadcasts(MANAGER_277427).size() == 2);
			assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR CANCELLED_EXPANDING"), broadcasts(MANAGER_277427));
			assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio277427_PlaylistManager.getStatus(app));
		} finally {
			feed.stop(0);
		}
	}

	@Test
	public void audio277424ManagerAnswersTheLoadExpandAndSaveItsScreenSends() throws Exception {
		host = new AppHost();
		Audio277424 screen = start(Audio277424.class).get();
		List<String> rows = ScreensStartTest.rowTitles(screen);
		// loadPlaylist is private, so it is called by reflection; the argument is the maximum age
		// in milliseconds, 86400000 being one day.
		Method load = Audio277424.class.getDeclaredMethod("loadPlaylist", long.class);
		load.setAccessible(true);
		File file = app.getFileStreamPath("Audio277424_playlist.json");
		load.invoke(screen, 86400000L);
		// First call: no file yet, so NOT_FOUND, then expand and save, three broadcasts.
		host.runUntil("expanded and saved", () -> broadcasts(MANAGER_277424).size() == 3);
		// Backdating the file by two days makes it older than the one-day limit, so the next load
		// reports STALE and expands again.
		file.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
		load.invoke(screen, 86400000L);
		host.runUntil("stale, expanded and saved", () -> broadcasts(MANAGER_277424).size() == 6);
		// The file was just saved, so this load succeeds: LOADED then SAVED, eight in all.
		load.invoke(screen, 86400000L);
		host.runUntil("loaded and saved", () -> broadcasts(MANAGER_277424).size() == 8);
		// Truncated JSON makes the load fail with ERROR_LOADING, after which the manager expands
		// and saves again.
		try (FileWriter out = new FileWriter(file)) {
			out.write("{\"tracks\": ");
		}
		load.invoke(screen, 86400000L);
		host.runUntil("unreadable, expanded and saved", () -> broadcasts(MANAGER_277424).size() == 11);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED",
				"PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED",
				"PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts(MANAGER_277424));
		// After all four cycles the screen still shows the rows it started with.
		assertEquals(rows, ScreensStartTest.rowTitles(screen));
	}

	@Test
	public void aSavedPlaylistReadsBackWithItsNameDetailsModesAndTracks() throws Exception {
		host = new AppHost();
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio277424/playlist_762079_574534_277424", "Sabyan");
		builder.description = "Songs";
		builder.artist = "Ensemble";
		builder.playlistMode = Playlist.PlaylistMode.SHUFFLE;
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// The four arrays run in parallel: filenames, titles, descriptions and track types, one
		// entry per track.
		Playlist saved = builder.addTracks(new String[] {"track_1.wav", "http://localhost:18089/live"},
				new String[] {"One", "Radio"}, new String[] {"First", "On air"}, new String[] {"asset", "live"}).build();
		Audio277424_PlaylistManager.setCurrentPlaylist(saved);
		app.startService(new Intent(MANAGER_277424 + "action.SAVE", null, app, Audio277424_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", "Audio277424_playlist.json"));
		host.runUntil("saved", () -> Audio277424_PlaylistManager.getStatus(app) == PlaylistStatus.SAVED);
		// Clearing the current playlist lets the wait below tell when the load has replaced it.
		Audio277424_PlaylistManager.setCurrentPlaylist(null);
		app.startService(new Intent(MANAGER_277424 + "action.LOAD", null, app, Audio277424_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", "Audio277424_playlist.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
		host.runUntil("loaded", () -> Audio277424_PlaylistManager.getCurrentPlaylist() != null);
		Playlist loaded = Audio277424_PlaylistManager.getCurrentPlaylist();
		// The file was written moments ago, well within the one-day maximum age, so the load
		// reports FRESH.
		assertEquals(PlaylistStatus.FRESH, Audio277424_PlaylistManager.getStatus(app));
		assertTrue(loaded.isSameAs(saved));
		assertEquals(Arrays.asList(saved.folder, "Sabyan", "Songs", "Ensemble", Playlist.PlaylistMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS, "On air"),
				Arrays.asList(loaded.folder, loaded.name, loaded.description, loaded.artist, loaded.playlistMode, loaded.repeatMode, loaded.getItem(1).description));
	}
}
