/*
 * Background service that persists an AudioCacheMap handed over as a Parcelable extra. It writes
 * the map's toJson text as UTF-8 to a file under getFilesDir, the form AudioCacheLoader reads
 * back. Each non-null request ends in one broadcast carrying the filename; SAVED is sent only when
 * the whole write succeeded.
 */
package com.nortetec.Sholawat.Nissa.Sabyan;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map it is given (AUDIO_CACHE) as JSON to the file FILENAME in the app's
 * files folder, then broadcasts SAVED, or ERROR when there is no map or the file cannot be
 * written.
 */
public class AudioCacheSaver extends IntentService {

    static final String EXTRA_AUDIO_CACHE = "com.nortetec.Sholawat.Nissa.Sabyan.extra.AUDIO_CACHE";
    static final String EXTRA_FILENAME = "com.nortetec.Sholawat.Nissa.Sabyan.extra.FILENAME";
    static final String BCAST_SAVED = "com.nortetec.Sholawat.Nissa.Sabyan.AudioCacheSaver.broadcast.SAVED";
    static final String BCAST_ERROR = "com.nortetec.Sholawat.Nissa.Sabyan.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        String action = BCAST_ERROR;
        // A missing filename or map skips the write, so the action stays ERROR.
        if (fileName != null && fileName.length() > 0 && map != null) {
            try {
                // Opening truncates an existing file, so the new JSON replaces the old content
                // instead of being appended.
                FileOutputStream out = new FileOutputStream(new File(getFilesDir(), fileName));
                try {
                    // toJson runs after the file is opened. A JSONException there still closes the
                    // stream in finally and yields ERROR.
                    out.write(map.toJson().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                action = BCAST_SAVED;
            } catch (IOException | JSONException e) {
                action = BCAST_ERROR;
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(broadcast);
    }
}
