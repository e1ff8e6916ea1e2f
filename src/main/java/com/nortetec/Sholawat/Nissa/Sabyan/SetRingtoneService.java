/*
 * Handles each request on the IntentService worker thread, one at a time. The sound type picks
 * both the public folder and the media store flag, and the item picks which input stream is read.
 * The media store row is inserted and the bytes are copied into it through the content resolver,
 * and only then does the new uri become the default. The result intent starts as ERROR and is
 * replaced only after every step succeeds, so any exception leaves the error broadcast in place.
 */
package com.nortetec.Sholawat.Nissa.Sabyan;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (an asset of the playlist folder, a file, or a remote file, from its downloaded
 * copy when there is one) into the media store, in the public folder of a sound type, makes it
 * the default ringtone, notification or alarm sound, and broadcasts RINGTONE_SET with the type
 * and uri, or ERROR on any failure.
 */
public class SetRingtoneService extends IntentService {
	static final String PREFIX = "com.nortetec.Sholawat.Nissa.Sabyan.SetRingtoneService.";
	static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";
	static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	static final String ACTION_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Read outside the try so both the success and the error broadcast can carry it. It is -1
		// when the extra is absent, and the switch rejects that.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
		Intent result = new Intent(ACTION_ERROR);
		try {
			AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
			String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
			String dirName;
			String flag;
			switch (type) {
				case RingtoneManager.TYPE_RINGTONE:
					dirName = Environment.DIRECTORY_RINGTONES;
					flag = MediaStore.Audio.Media.IS_RINGTONE;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					dirName = Environment.DIRECTORY_NOTIFICATIONS;
					flag = MediaStore.Audio.Media.IS_NOTIFICATION;
					break;
				case RingtoneManager.TYPE_ALARM:
					dirName = Environment.DIRECTORY_ALARMS;
					flag = MediaStore.Audio.Media.IS_ALARM;
					break;
				default:
					// Thrown inside the try, so an unknown type ends in the ERROR broadcast with
					// this message.
					throw new IllegalArgumentException("sound type " + type);
			}
			String name = new File(item.filename).getName();
			String mime = URLConnection.guessContentTypeFromName(name);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			if (mime != null) {
				values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
			}
			// All four kinds are cleared first and the chosen flag is then overwritten with true,
			// so the row counts as exactly one kind of sound.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
			values.put(MediaStore.Audio.Media.IS_ALARM, false);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			values.put(flag, true);
			// From Android 10 the media store owns the file and places it by relative path;
			// before, the row names the file in the public folder.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(dirName);
				if (!dir.isDirectory() && !dir.mkdirs()) {
					throw new IOException("cannot create " + dir);
				}
				values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
			}
			InputStream in;
			File copy = item.cachedCopy();
			// An asset wins over a cached copy, and a cached copy wins over fetching the URL
			// again. Anything else is read as a local path.
			if (item.isAsset()) {
				in = getAssets().open(item.assetPath(folder));
			} else if (copy != null) {
				in = new FileInputStream(copy);
			} else if (item.isUrl()) {
				in = new URL(item.filename).openStream();
			} else {
				in = new FileInputStream(item.filename);
			}
			Uri uri;
			try {
				// The input is already open here, so a source that cannot be opened fails before
				// any media store row is created.
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null) {
					throw new IOException("media store refused " + name);
				}
				OutputStream os = getContentResolver().openOutputStream(uri);
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) > 0) {
						os.write(buffer, 0, n);
					}
				} finally {
					// The output is closed before the input, and the input is closed even when
					// insert or openOutputStream throws.
					os.close();
				}
			} finally {
				in.close();
			}
			// Reached only with a non-null uri whose bytes were fully copied.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = new Intent(ACTION_RINGTONE_SET);
			result.putExtra(EXTRA_RINGTONE_URI, uri);
		} catch (Exception e) {
			// Carries the exception's toString, its class name and message, for the receiver to
			// show.
			result.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.ERROR_MESSAGE", String.valueOf(e));
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_RINGTONE_TYPE, type);
		sendBroadcast(result);
	}
}
