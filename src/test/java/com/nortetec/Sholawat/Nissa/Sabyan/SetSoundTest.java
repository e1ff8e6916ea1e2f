/*
 * Robolectric tests that a row's ringtone, notification and alarm entries (groups 1 to 3) make the
 * screen start SetRingtoneService, and that the request ends in a broadcast whose Uri the matching
 * system setting holds. A content provider registered under the media store's authority records
 * each inserted row and opens a file for it on external storage. This lets assertSoundSet check
 * the row's flag, the copy's folder, and that its bytes equal the source asset or the served
 * episode. Every test opens its screen through open(), which starts StandInServer, and stopServer
 * stops it afterwards. Other tests drive the write-settings dialog, the storage permission request
 * and the refusals shown as toasts.
 */
package com.nortetec.Sholawat.Nissa.Sabyan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SetSoundTest {

	/** The device's media store: each inserted row is a file under its relative path on external storage. */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * Inserted rows in order. A row's id is its 1-based position, so the first insert gets id
		 * 1 and openFile reads rows.get(0). The provider never removes rows; assertSoundSet takes
		 * the oldest one off after checking it.
		 */
		final List<ContentValues> rows = new ArrayList<ContentValues>();

		@Override public boolean onCreate() { return true; }
		@Override public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			return ContentUris.withAppendedId(uri, rows.size());
		}
		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			// Maps the id back to its row, so an id this provider did not hand out makes rows.get
			// throw.
			File file = file(rows.get((int) ContentUris.parseId(uri) - 1));
			// Opening a new file for writing fails when its parent folder is missing, and the
			// public folder need not exist yet on the test's external storage.
			file.getParentFile().mkdirs();
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
		}
		static File file(ContentValues row) {
			// The path is the public folder named by RELATIVE_PATH joined with DISPLAY_NAME, so
			// assertSoundSet's expected path matches only when the relative path names the same
			// public folder as FOLDER[group].
			return new File(Environment.getExternalStoragePublicDirectory(row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)),
					row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		}
		/**
		 * Only insert and openFile do anything: a query gives a null cursor, and delete and update
		 * report no rows changed.
		 */
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	// By context group 1, 2, 3 (ringtone, notification, alarm): the default's setting, the media store flag, the public folder.
	private static final String[] SETTING = {null, Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
	private static final String[] FLAG = {null, MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
	private static final String[] FOLDER = {null, Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};

	private final Application app = RuntimeEnvironment.getApplication();
	private AppHost host;
	private MediaStoreStandIn media;
	/**
	 * Set by open() and stopped after each test; it stays null in a test that fails before a
	 * screen is opened.
	 */
	private StandInServer server;

	@Before
	public void setUp() throws IOException {
		host = new AppHost();
		// Registering under MediaStore.AUTHORITY routes the app's media store inserts and file
		// opens to this provider.
		media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		// Write-settings access is on by default; the dialog test switches it off before opening
		// its screen.
		canWriteSettings(true);
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	private void canWriteSettings(boolean allowed) {
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
				app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private Activity open(Class<?> screen) throws Exception {
		// Started before the screen launches so Audio277427 can fetch its feed while launching.
		server = StandInServer.start(); // Audio277427's feed
		// Launches the screen from its manifest launcher intent, as the launcher would, and throws
		// an AssertionError naming the class when no launcher intent targets it.
		for (Intent intent : ScreensStartTest.launcherIntents()) {
			if (intent.getComponent().getClassName().equals(screen.getName())) {
				Activity activity = ScreensStartTest.launch(intent);
				// Audio277427 must show at least three rows, and any other screen at least one,
				// before entries are chosen.
				host.runUntil("rows", () -> ScreensStartTest.rowTitles(activity).size() >= (activity instanceof Audio277427 ? 3 : 1));
				return activity;
			}
		}
		throw new AssertionError(screen);
	}

	private void clickOk() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted to the main thread before the test looks at started
		// activities or services.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Waits for the service's answer and checks the track became the default sound of the entry's type.
	private void assertSoundSet(Activity activity, int group, int row) throws IOException {
		// The screen hands the row's item and its asset folder to the service.
		Intent start = serviceStart();
		// If the screen never asked for the service, start is null and this line throws.
		AudioItem item = start.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM);
		assertEquals(ScreensStartTest.rowTitles(activity).get(row), item.title);
		// The answer comes later, so the test waits until a broadcast with the service's action
		// prefix arrives.
		host.runUntil("RINGTONE_SET", () -> sent() != null);
		Intent sent = sent();
		assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, sent.getAction());
		assertTrue(sent.hasCategory(Intent.CATEGORY_DEFAULT));
		Uri uri = sent.getParcelableExtra(SetRingtoneService.EXTRA_RINGTONE_URI);
		// The group's system setting must hold the broadcast Uri as a string, e.g.
		// Settings.System.NOTIFICATION_SOUND for group 2.
		assertEquals(uri.toString(), Settings.System.getString(app.getContentResolver(), SETTING[group]));
		// Takes the oldest inserted row, so successive checks read successive inserts; if nothing
		// was inserted, the empty list throws here.
		ContentValues values = media.rows.remove(0);
		assertTrue(values.getAsBoolean(FLAG[group]));
		File copy = MediaStoreStandIn.file(values);
		String name = new File(item.filename).getName();
		// The copy keeps the item's file name, its last path segment, and lands in the group's
		// public folder, e.g. DIRECTORY_ALARMS for group 3.
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(FOLDER[group]), name), copy);
		// An asset is copied from the app, an episode from what the stand-in server serves.
		try (InputStream source = item.isAsset() ? app.getAssets().open(start.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER) + "/" + name)
				: new FileInputStream(new File("stubs/standin/media", name))) {
			assertArrayEquals(source.readAllBytes(), Files.readAllBytes(copy.toPath()));
		}
		// Clearing the broadcasts lets the next check's sent() see only its own answer, not this
		// one.
		shadowOf(app).clearBroadcastIntents();
	}

	// The queued start of SetRingtoneService, if the screen asked for one.
	private Intent serviceStart() {
		for (Intent intent : shadowOf(app).getAllStartedServices()) {
			if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
				return intent;
			}
		}
		return null;
	}

	private Intent sent() {
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			// Returns the first broadcast whose action starts with the service's prefix. Because
			// assertSoundSet clears broadcasts after each check, this is the current request's
			// answer.
			if (intent.getAction().startsWith(SetRingtoneService.PREFIX)) {
				return intent;
			}
		}
		return null;
	}

	@Test
	public void eachEntryMakesTheAssetTrackTheDefaultSoundOnBothScreens() throws Exception {
		// Storage permission is granted up front so no permission request interrupts the entries.
		shadowOf(app).grantPermissions(STORAGE);
		for (Class<?> screen : new Class<?>[] {Audio277424.class, Audio277427.class}) {
			Activity activity = open(screen);
			// Group g picks row g % 2: ringtone on row 1, notification on row 0, alarm on row 1,
			// so two different rows are set on each screen.
			for (int group = 1; group <= 3; group++) {
				ScreensStartTest.chooseRowEntry(activity, group, group % 2);
				assertSoundSet(activity, group, group % 2);
			}
		}
	}

	@Test
	public void aFeedEpisodeIsCopiedFromTheServerAsNotificationAndAlarmSound() throws Exception {
		shadowOf(app).grantPermissions(STORAGE);
		Activity activity = open(Audio277427.class);
		// The episode comes with the feed, which may arrive after the rows open() waits for.
		host.runUntil("the feed's episodes", () -> ScreensStartTest.rowTitles(activity).contains("Morning Tone"));
		int row = ScreensStartTest.rowTitles(activity).indexOf("Morning Tone");
		for (int group = 2; group <= 3; group++) {
			ScreensStartTest.chooseRowEntry(activity, group, row);
			assertSoundSet(activity, group, row);
		}
	}

	@Test
	public void withoutWriteSettingsTheDialogLeadsToSettingsAndTheRequestResumesOnReturn() throws Exception {
		shadowOf(app).grantPermissions(STORAGE);
		// Access is denied before the screen opens, so choosing notification on row 1 brings up
		// the dialog instead of starting the service.
		canWriteSettings(false);
		Activity activity = open(Audio277424.class);
		ScreensStartTest.chooseRowEntry(activity, 2, 1);
		clickOk();
		// The OK button starts the system's write-settings screen for this package and waits for
		// its result.
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:" + app.getPackageName(), settings.getDataString());
		// Access is granted before the result returns, so the resumed request finds it and goes
		// through.
		canWriteSettings(true);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		assertSoundSet(activity, 2, 1);
	}

	// The system's permission screen answers the activity's request.
	private static void answerStorageRequest(Activity activity, int result) {
		// A permission request shows up as an activity started for result that carries the
		// requested names. The answer carries the names and one result per name, as the system
		// returns them.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertArrayEquals(new String[] {STORAGE}, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {STORAGE})
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
	}

	@Test
	public void refusedStorageSetsNothingUntilTheRationaleLeadsToAGrant() throws Exception {
		// Storage is denied with no rationale due at first, so the request goes straight to the
		// system's prompt.
		shadowOf(app).denyPermissions(STORAGE);
		Activity activity = open(Audio277427.class);
		ScreensStartTest.chooseRowEntry(activity, 3, 0);
		answerStorageRequest(activity, PackageManager.PERMISSION_DENIED);
		assertNull(serviceStart());

		// With a rationale due, choosing the entry again first shows the app's explanation, whose
		// OK leads to the system prompt.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		ScreensStartTest.chooseRowEntry(activity, 3, 0);
		clickOk();
		// Granted before the answer, so the screen's own permission check agrees with the result
		// it receives.
		shadowOf(app).grantPermissions(STORAGE);
		answerStorageRequest(activity, PackageManager.PERMISSION_GRANTED);
		assertSoundSet(activity, 3, 0);
	}

	@Test
	public void liveStreamsRingtonesWithoutTelephonyAndMissingStorageAreRefusedWithToasts() throws Exception {
		shadowOf(app).grantPermissions(STORAGE);
		Activity activity = open(Audio277427.class);
		ScreensStartTest.chooseRowEntry(activity, 2, ScreensStartTest.rowTitles(activity).indexOf("Live Stream"));
		assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
		// With no phone type, the ringtone entry is refused with the app's
		// unable_to_set_ringtone_on_wifi string.
		shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		ScreensStartTest.chooseRowEntry(activity, 1, 0);
		assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		// With external storage removed, the alarm entry is refused before any copy is made.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ScreensStartTest.chooseRowEntry(activity, 3, 0);
		assertEquals("Storage is not available, so the alarm sound cannot be set", ShadowToast.getTextOfLatestToast());
		// None of the three refusals started the service, even though storage permission was
		// granted throughout.
		assertNull(serviceStart());
	}
}
