package com.nortetec.Sholawat.Nissa.Sabyan;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies a track (an asset of the playlist folder, or a file) to the public folder of a sound
 * type, registers the copy with the media store, makes it the default ringtone, notification or
 * alarm sound, and broadcasts RINGTONE_SET with the type and uri, or ERROR on any failure.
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
					throw new IllegalArgumentException("sound type " + type);
			}
			File dir = Environment.getExternalStoragePublicDirectory(dirName);
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new java.io.IOException("cannot create " + dir);
			}
			File out = new File(dir, new File(item.filename).getName());
			InputStream in;
			if (item.isAsset()) {
				in = getAssets().open(folder == null || folder.length() == 0
						? item.filename : folder + "/" + item.filename);
			} else {
				in = new FileInputStream(item.filename);
			}
			try {
				OutputStream os = new FileOutputStream(out);
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) > 0) {
						os.write(buffer, 0, n);
					}
				} finally {
					os.close();
				}
			} finally {
				in.close();
			}

			String path = out.getAbsolutePath();
			String mime = URLConnection.guessContentTypeFromName(path);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, path);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/*");
			values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
			values.put(MediaStore.Audio.Media.IS_ALARM, false);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			values.put(flag, true);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null) {
				throw new IllegalStateException("media store refused " + path);
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = new Intent(ACTION_RINGTONE_SET);
			result.putExtra(EXTRA_RINGTONE_URI, uri);
		} catch (Exception e) {
			result.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.ERROR_MESSAGE", String.valueOf(e));
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_RINGTONE_TYPE, type);
		sendBroadcast(result);
	}
}
