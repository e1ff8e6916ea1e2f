/*
 * For each launcher screen, the tests register WAV tags for an asset with
 * ShadowMediaMetadataRetriever, choose track info on a row, and go through awaitInfo. awaitInfo
 * expects a ProgressDialog, waits for another dialog to show, and checks that the progress dialog
 * was removed. Dialog fields are read through text(), which gives null for hidden views.
 * Live-stream figures are compared with the fields of the status page StandInServer serves. Other
 * tests stop that server, hold back the lookup task or rotate the screen mid-lookup. setUp keys an
 * opened asset's descriptor by its offset, so tags registered in tag() are found when the app
 * opens the same asset.
 */
package com.nortetec.Sholawat.Nissa.Sabyan;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/**
 * The row's context "track info" (group 6) on both screens, for asset tracks and the live
 * stream. Robolectric's managed dialogs differ from Android's in two ways the tests keep to: its
 * removeDialog forgets a dialog without dismissing it, and it shows a kept dialog again without
 * onPrepareDialog (so a screen's info dialog is read on its first show only).
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * The info text's lines are joined with the platform line separator, so the expectations use
	 * it too.
	 */
	private static final String NL = System.getProperty("line.separator");
	private static final String LIVE = "Live Stream";
	/**
	 * The managed dialog id the screens use for the progress dialog, passed to getDialogById and
	 * showDialog.
	 */
	private static final int PROGRESS_DIALOG = 3;
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		// Every test gets the server; start() returns the one already running.
		StandInServer.start();
		// The host's part: an opened asset is known to the metadata retriever by its offset in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
	}

	@After
	public void tearDown() throws Exception {
		// start() returns the running server or starts one, so this stops whatever is running,
		// including a server restarted within a test.
		StandInServer.start().stop();
	}

	@Test
	public void trackInfoShowsAnAssetsTagsAndTheLiveStreamsFigures() throws Exception {
		for (Intent intent : ScreensStartTest.launcherIntents()) {
			Activity screen = open(intent);
			// Audio277424 has no live stream row, so only the other screen checks the live
			// figures.
			boolean fixed = screen instanceof Audio277424;
			// The file, what its WAV INFO tags hold (title, artist, album, year), the row's description.
			String[] track = fixed ? new String[] {"track_1.wav", "Track One", "First Voices", "Morning Album", "2017", "A short low tone."}
					: new String[] {"track_a.wav", "Track A", "Rising Group", "Sweeps Vol. 1", "2020", "A short rising tone."};
			// Tags must be registered before the row is chosen so the lookup finds them.
			tag(screen, track);
			Dialog info = trackInfo(screen, row(screen, track[1]));
			int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text};
			for (int i = 0; i < ids.length; i++) {
				// track[i + 1] lines up with ids: title, artist, album and year from the tags,
				// then the row's description.
				assertEquals(track[i + 1], text(info, ids[i]));
			}
			// An asset shows no Shoutcast figures; that view is hidden, so text gives null.
			assertNull(text(info, R.id.shoutcast_text));
			if (!fixed) {
				// A fresh screen is needed because a kept info dialog would be shown again without
				// being prepared.
				screen = open(intent);
				// Fields by index: 0 current listeners, 2 peak, 3 max, 4 unique, 5 bitrate.
				String[] page = statusPage();
				info = trackInfo(screen, row(screen, LIVE));
				// The title starts with the row title and a blank line; what follows is not
				// checked.
				assertTrue(text(info, R.id.title_text).startsWith(LIVE + NL + NL));
				assertEquals(screen.getString(R.string.metadata_status_online) + NL
						+ screen.getString(R.string.metadata_current_listeners, num(page[0]), num(page[4])) + NL
						+ screen.getString(R.string.metadata_peak_listeners, num(page[2])) + NL
						+ screen.getString(R.string.metadata_max_listeners, num(page[3])) + NL
						+ screen.getString(R.string.metadata_bitrate, num(page[5])), text(info, R.id.shoutcast_text));
				assertNull(text(info, R.id.artist_text));
			}
		}
	}

	@Test
	public void anUnreadableStatusPageEndsInTheDialogAndIsNotAskedAgain() throws Exception {
		for (Intent intent : ScreensStartTest.launcherIntents()) {
			Activity screen = open(intent);
			// Either Audio277424's row 0, turned into a live row below, or Audio277427's own live
			// stream row.
			int row = screen instanceof Audio277424 ? 0 : row(screen, LIVE);
			AudioItem item = playlist(screen).getItem(row);
			// Audio277424 ships no live stream: its first row becomes the one Audio277427 ships.
			item.type = AudioItem.TrackType.LIVE;
			item.filename = "http://localhost:18089/live";
			// Stopping the server makes the status page unreadable.
			StandInServer.start().stop();
			Dialog info = trackInfo(screen, row);
			// With no figures, the title is the row's plain title and the figures view is hidden.
			assertEquals(item.title, text(info, R.id.title_text));
			assertNull(text(info, R.id.shoutcast_text));
			// The failed URL is kept in a field named lastStatusHtml on Audio277424 and
			// lastBadHtml on Audio277427.
			assertEquals(item.filename, ReflectionHelpers.getField(screen, screen instanceof Audio277424 ? "lastStatusHtml" : "lastBadHtml"));
			info.dismiss();
			StandInServer.start();
			// With the page back, the stream whose page failed starts no lookup, and the dialog still ends.
			select(screen, row);
			// No lookup task is created for the remembered URL, even though the page is back.
			assertNull(ReflectionHelpers.getField(screen, "trackInfoTask"));
			awaitInfo(screen);
		}
	}

	@Test
	public void anAssetThatCannotBeOpenedShowsTheRowsOwnInfo() throws Exception {
		for (Intent intent : ScreensStartTest.launcherIntents()) {
			Activity screen = open(intent);
			AudioItem item = playlist(screen).getItem(0);
			item.filename = "missing.wav";
			Dialog info = trackInfo(screen, 0);
			// Opening the file fails, so the dialog falls back to the row's title and description,
			// with no artist.
			assertEquals(item.title, text(info, R.id.title_text));
			assertNull(text(info, R.id.artist_text));
			assertEquals(item.description, text(info, R.id.description_text));
		}
	}

	@Test
	public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
		for (Intent intent : ScreensStartTest.launcherIntents()) {
			Activity screen = open(intent);
			List<Runnable> lookups = new ArrayList<Runnable>();
			// Queued instead of run, the lookup stays pending while the dialog is cancelled. The
			// executor is restored right after, so later tasks run as usual.
			ShadowPausedAsyncTask.overrideExecutor(lookups::add);
			select(screen, 0);
			ShadowPausedAsyncTask.overrideExecutor(null);
			Dialog progress = ShadowDialog.getLatestDialog();
			progress.cancel();
			host.advance(100);
			// Cancelling clears the screen's task field and removes the progress dialog.
			assertNull(ReflectionHelpers.getField(screen, "trackInfoTask"));
			assertNull(shadowOf(screen).getDialogById(PROGRESS_DIALOG));
			// Running the held lookup afterwards must bring up no info dialog; the latest dialog
			// is still the cancelled progress dialog.
			lookups.forEach(Runnable::run);
			host.advance(100);
			assertSame(progress, ShadowDialog.getLatestDialog());
		}
	}

	@Test
	public void aLookupGoingOnAcrossARotationEndsInTheInfoDialog() throws Exception {
		ActivityController<Audio277427> controller = PlaylistManagersTest.start(Audio277427.class);
		listed(controller.get());
		// There is no description entry; only the four tag values, from index 1, are registered.
		tag(controller.get(), new String[] {"track_a.wav", "Track A", "Rising Group", "Sweeps Vol. 1", "2020"});
		// While the saved playlist loads again, the row's own info.
		Dialog info = rotateDuringLookup(controller);
		assertEquals("Track A", text(info, R.id.title_text));
		assertNull(text(info, R.id.artist_text));
		// Waits for the rows again before the second rotation.
		listed(controller.get());
		// While a refresh waits for the feed, the asset's tags.
		StandInServer.start().stop();
		CountDownLatch asked = new CountDownLatch(1);
		CountDownLatch answer = new CountDownLatch(1);
		// The test waits on asked before rotating and counts down answer in finally, before
		// stopping the feed.
		HttpServer feed = PlaylistManagersTest.heldFeed(asked, answer);
		try {
			shadowOf(controller.get()).clickMenuItem(R.id.refresh);
			host.runUntil("the feed asked for", () -> asked.getCount() == 0);
			// While the refresh waits, the new screen's lookup still reads the asset's tags.
			assertEquals("Rising Group", text(rotateDuringLookup(controller), R.id.artist_text));
		} finally {
			answer.countDown();
			feed.stop(0);
		}
	}

	// Chooses "track info" on the first row and rotates the screen while the lookup goes on. Android
	// then shows the progress dialog again on the new screen; Robolectric leaves that to the test.
	private Dialog rotateDuringLookup(ActivityController<? extends Activity> controller) {
		// The original screen's lookup is dropped, so only the recreated screen can finish it.
		ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
		select(controller.get(), 0);
		ShadowPausedAsyncTask.overrideExecutor(null);
		controller.recreate();
		controller.get().showDialog(PROGRESS_DIALOG);
		return awaitInfo(controller.get());
	}

	private Activity open(Intent intent) throws Exception {
		return listed(ScreensStartTest.launch(intent));
	}

	private Activity listed(Activity screen) {
		// && binds tighter than ||, so Audio277424 is ready at once, and Audio277427 once its rows
		// include the live stream and not "Podcast".
		host.runUntil("the rows", () -> screen instanceof Audio277424
				|| ScreensStartTest.rowTitles(screen).contains(LIVE) && !ScreensStartTest.rowTitles(screen).contains("Podcast"));
		return screen;
	}

	private static int row(Activity screen, String title) {
		return ScreensStartTest.rowTitles(screen).indexOf(title);
	}

	private static Playlist playlist(Activity screen) {
		return ReflectionHelpers.getField(screen, "playlist");
	}

	// Registers the track's tags for its asset, as the WAV file holds them.
	private static void tag(Activity screen, String[] track) throws Exception {
		// The asset's descriptor, offset and length are keyed through setUp's transform, like an
		// asset the app opens. track[5], the description, is not registered as a tag.
		try (AssetFileDescriptor afd = screen.getAssets().openFd(playlist(screen).folder + "/" + track[0])) {
			DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			int[] keys = {METADATA_KEY_TITLE, METADATA_KEY_ARTIST, METADATA_KEY_ALBUM, METADATA_KEY_YEAR};
			for (int i = 0; i < keys.length; i++) {
				ShadowMediaMetadataRetriever.addMetadata(source, keys[i], track[i + 1]);
			}
		}
	}

	private static void select(Activity screen, int row) {
		ScreensStartTest.chooseRowEntry(screen, 6, row);
	}

	// Chooses "track info" on the row and waits for the info dialog.
	private Dialog trackInfo(Activity screen, int row) {
		select(screen, row);
		return awaitInfo(screen);
	}

	// The progress dialog shows, then gives way to the info dialog.
	private Dialog awaitInfo(Activity screen) {
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		// Done once a dialog other than the progress one is the latest and is showing.
		host.runUntil("the info dialog", () -> ShadowDialog.getLatestDialog() != progress && ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(screen).getDialogById(PROGRESS_DIALOG));
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		// Hidden views give null, so tests can tell a hidden field from an empty one.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	// The stand-in's status page: its Shoutcast CSV fields.
	private static String[] statusPage() throws Exception {
		try (InputStream in = new URL("http://localhost:18089/7.html").openStream()) {
			String html = new String(in.readAllBytes(), "UTF-8");
			// Adding 6 skips "<body>". The limit of 7 keeps commas inside the song title in the
			// last field, e.g. "2,1,3,32,1,1411,A, B" splits into six numbers and "A, B".
			return html.substring(html.indexOf("<body>") + 6, html.indexOf("</body>")).split(",", 7);
		}
	}

	private static int num(String field) {
		// Spaces around a field are trimmed before parsing.
		return Integer.parseInt(field.trim());
	}
}
