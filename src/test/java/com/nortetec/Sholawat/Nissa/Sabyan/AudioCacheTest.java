/*
 * Robolectric tests that drive AudioCacheService through the two screens and through direct calls
 * and start intents, then check what it reports. Before each test, setUp starts a StandInServer
 * and registers one receiver for every AudioCache broadcast. The receiver shortens each broadcast
 * to a string such as "DOWNLOADED" or "LOADED a.dat" and appends it to the shared events list. The
 * tests then call await or AppHost.runUntil until the wanted string or state appears, and compare
 * the list's exact order. Tests clear events before a phase so that its order assertion sees only
 * that phase's broadcasts.
 */
package com.nortetec.Sholawat.Nissa.Sabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Prefix shared by action names and extra keys; the receiver's substring arithmetic depends on
	 * its length.
	 */
	private static final String PACKAGE = "com.nortetec.Sholawat.Nissa.Sabyan.";
	/**
	 * Same host and port as the StandInServer; aRunningDownloadIsCancelled and
	 * aRequestForAnotherIndexWaitsForTheRunningSave both key entries on this URI.
	 */
	private static final String LIVE = "http://localhost:18089/live";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver registered in setUp and read by await; it is a fresh list for each
	 * test instance.
	 */
	private final List<String> events = new ArrayList<String>();
	private AppHost host;
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		server = StandInServer.start();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "DELETED", "LOADED", "SAVED", "CANCELLED", "ERROR"}) {
			filter.addAction(PACKAGE + "AudioCache.broadcast." + action);
		}
		// Adding the default category lets the filter still match broadcasts that carry no
		// category, because an intent without categories passes any filter's category test.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The 21 characters skipped after the prefix are "AudioCache.broadcast.", so
				// "…AudioCache.broadcast.DOWNLOADED" becomes "DOWNLOADED".
				String event = intent.getAction().substring(PACKAGE.length() + 21);
				// Only the first non-null extra, in the order STATUS, FILENAME, FILE, is appended;
				// for example a status change with STATUS "QUEUED" is recorded as "STATUS_CHANGE
				// QUEUED".
				for (String extra : new String[] {"STATUS", "FILENAME", "FILE"}) {
					if (intent.getStringExtra(PACKAGE + "extra." + extra) != null) {
						event += " " + intent.getStringExtra(PACKAGE + "extra." + extra);
						break;
					}
				}
				events.add(event);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// The server is restarted for every test, so each test gets a freshly started server.
		server.stop();
	}

	private AudioCacheService cache() {
		return host.service(AudioCacheService.class);
	}

	/**
	 * The event string is also the description that runUntil is given, so a wait that never ends
	 * names the awaited broadcast.
	 */
	private void await(String event) {
		host.runUntil(event, () -> events.contains(event));
	}

	/**
	 * Matches the first launcher activity whose class name ends with the screen name, and runs it
	 * through setup; an unknown name fails with that name.
	 */
	private ActivityController<?> open(String screen) throws ClassNotFoundException {
		for (Intent intent : ScreensStartTest.launcherIntents()) {
			if (intent.getComponent().getClassName().endsWith(screen)) {
				return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
			}
		}
		throw new AssertionError(screen);
	}

	// Opens Audio277427 and gives the row of its first feed episode once the cache index is loaded.
	private int episodeRow(ActivityController<?> controller) {
		// Needs both conditions: more than four rows and the screen's cache index loaded, so that
		// isCached and getStatus are read against that index.
		host.runUntil("the feed's episodes", () -> ScreensStartTest.rowTitles(controller.get()).size() > 4
				&& events.contains("LOADED Audio277427_cache.dat"));
		Playlist playlist = Audio277427_PlaylistManager.getCachedPlaylist();
		int row = 0;
		// Skips rows until the first item of type URL; the returned row is used both as the
		// context-menu id and as the playlist index.
		while (playlist.getItem(row).type != AudioItem.TrackType.URL) {
			row++;
		}
		return row;
	}

	@Test
	public void aFeedEpisodeIsDownloadedDeletedAndItsIndexSavedAndReloaded() throws Exception {
		ActivityController<?> controller = open("Audio277427");
		Activity screen = controller.get();
		int row = episodeRow(controller);
		String uri = Audio277427_PlaylistManager.getCachedPlaylist().getItem(row).filename;

		events.clear();
		// The entry is chosen from group 12 with the row as id; the test then waits for DOWNLOADED
		// and checks the exact broadcast sequence.
		ScreensStartTest.chooseRowEntry(screen, 12, row);
		await("DOWNLOADED");
		String path = cache().getFilePath(uri);
		// The copy must have the same length as the served file in stubs/standin/media with the
		// URI's last segment, e.g. ".../media/evening-tone.wav" compares with "evening-tone.wav".
		assertEquals(new File("stubs/standin/media", uri.substring(uri.lastIndexOf('/') + 1)).length(), new File(path).length());
		assertEquals("[STATUS_CHANGE QUEUED, STATUS_CHANGE DOWNLOADING, DOWNLOADING, STATUS_CHANGE DOWNLOADED, DOWNLOADED]", events.toString());
		assertTrue(cache().isCached(uri));

		// Saving the index before the delete means the file written here still lists the entry,
		// which the LOAD_CACHE below brings back.
		app.startService(new Intent(PACKAGE + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
				.putExtra(PACKAGE + "extra.FILENAME", "Audio277427_cache.dat"));
		await("SAVED Audio277427_cache.dat");
		ScreensStartTest.chooseRowEntry(screen, 19, row);
		await("DELETED");
		assertFalse(new File(path).exists());
		assertFalse(cache().isCached(uri));

		// The saved index brings the entry back; the screen's next start finds its file gone.
		events.clear();
		app.startService(new Intent(PACKAGE + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
				.putExtra(PACKAGE + "extra.FILENAME", "Audio277427_cache.dat"));
		await("LOADED Audio277427_cache.dat");
		assertTrue(cache().isCached(uri));
		assertEquals(path, cache().getFilePath(uri));
		// Restarting the screen makes it reconcile the loaded index with the files on disk, and
		// the entry whose file was deleted drops out.
		controller.stop().start();
		host.runUntil("the screen's reconciliation", () -> !cache().isCached(uri));
	}

	@Test
	public void downloadAndPlayPlaysTheEpisodeFromItsDownloadedCopy() throws Exception {
		ActivityController<?> controller = open("Audio277427");
		int row = episodeRow(controller);
		String uri = Audio277427_PlaylistManager.getCachedPlaylist().getItem(row).filename;
		AudioService player = host.service(AudioService.class);
		ScreensStartTest.chooseRowEntry(controller.get(), 11, row);
		host.runUntil("the downloaded episode playing", () -> player.isPlaying());
		assertTrue(events.contains("DOWNLOADED"));
		assertEquals(uri, player.getCurrentItem().filename);
		assertFalse(player.isStreaming());
		controller.stop().start();
		// The screen's restart sets the entry to PLAYING because the player is playing that URI.
		host.runUntil("the screen's reconciliation", () -> cache().getStatus(uri) == CacheItem.CacheState.PLAYING);

		// Once cached, the episode plays at once.
		app.startService(new Intent(player.getStopAction(), null, app, AudioService.class));
		host.runUntil("stopped", () -> player.isStopped());
		ScreensStartTest.chooseRowEntry(controller.get(), 11, row);
		host.runUntil("the cached episode playing", () -> player.isPlaying());
	}

	@Test
	public void aDeleteThatEndsAfterTheServiceIsDestroyedIsStillReported() {
		String uri = "http://localhost:18089/media/morning-tone.wav";
		// downloadAudio is called directly, with no screen open, against a file the server serves.
		cache().downloadAudio(uri, false, false);
		await("DOWNLOADED");
		String path = cache().getFilePath(uri);
		assertTrue(cache().deleteCachedFile(uri));
		// deleteCachedFile has returned true before the deletion finishes; destroying the service
		// here checks that DELETED is still broadcast and the file removed afterwards.
		cache().onDestroy();
		await("DELETED");
		assertFalse(new File(path).exists());
	}

	@Test
	public void eachScreenLoadsItsIndexAfterTheOtherIsSavedAndReconcilesIt() throws Exception {
		open("Audio277427");
		await("LOADED Audio277427_cache.dat");
		ActivityController<?> controller = open("Audio277424");
		await("LOADED Audio277424_cache.dat");
		// Opening the second screen saves the first screen's index before loading its own, which
		// gives the fixed three-event order.
		assertEquals("[LOADED Audio277427_cache.dat, SAVED Audio277427_cache.dat, LOADED Audio277424_cache.dat]", events.toString());
		// A track left PLAYING that the player does not play is stopped by the screen's next start.
		cache().setStatus("track_1.wav", CacheItem.CacheState.PLAYING);
		controller.stop().start();
		host.runUntil("the screen's reconciliation", () -> cache().getStatus("track_1.wav") == CacheItem.CacheState.STOPPED);
	}

	@Test
	public void aRequestForAnotherIndexWaitsForTheRunningSave() {
		cache().requestCacheFile("a.dat");
		await("LOADED a.dat");
		cache().setStatus(LIVE, CacheItem.CacheState.PAUSED);
		app.startService(new Intent(PACKAGE + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
				.putExtra(PACKAGE + "extra.FILENAME", "a.dat"));
		// Delivers the SAVE_CACHE start now, so the save is running when b.dat is requested; the
		// expected order shows LOADED b.dat arriving only after SAVED a.dat.
		host.deliverStartedServices();
		cache().requestCacheFile("b.dat");
		await("LOADED b.dat");
		assertEquals("[LOADED a.dat, STATUS_CHANGE PAUSED, SAVED a.dat, LOADED b.dat]", events.toString());
		// After b.dat is loaded, the entry set while a.dat was the index is no longer present.
		assertFalse(cache().contains(LIVE));
	}

	@Test
	public void anHtmlAnswerIsRefused() {
		String uri = "http://localhost:18089/page.html";
		assertTrue(cache().downloadAudio(uri, false, false));
		host.runUntil("the refusal", () -> cache().getStatus(uri) == CacheItem.CacheState.ERROR);
		// The last event is the ERROR broadcast with its first extra appended, which begins with
		// the content type that was refused.
		assertTrue(events.get(events.size() - 1).startsWith("ERROR Unacceptable content type text/html"));
		assertFalse(new File(cache().getFilePath(uri)).exists());
		assertFalse(cache().isCached(uri));
	}

	@Test
	public void aRunningDownloadIsCancelled() {
		cache().downloadAudio(LIVE, false, false);
		// Waits for DOWNLOADING so that the cancel reaches a transfer already under way, not a
		// queued one.
		host.runUntil("the download", () -> cache().getStatus(LIVE) == CacheItem.CacheState.DOWNLOADING);
		cache().cancelDownload(LIVE);
		host.runUntil("the cancel", () -> cache().getStatus(LIVE) == CacheItem.CacheState.CANCELLED);
		String path = cache().getFilePath(LIVE);
		// After cancelling, neither the finished file nor its ".part" file may remain.
		assertFalse(new File(path).exists() || new File(path + ".part").exists());
	}
}
