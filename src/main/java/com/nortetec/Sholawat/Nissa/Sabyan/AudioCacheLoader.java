/*
 * Background service that turns a saved JSON file into an AudioCacheMap and hands it back by
 * broadcast, so callers never read the file on their own thread. onHandleIntent resolves the name
 * under getFilesDir, reads the whole file as UTF-8 with readText and parses it with
 * AudioCacheMap.fromJson. It then sends one broadcast whatever the outcome, always with the
 * requested filename so receivers can match the reply.
 */
package com.nortetec.Sholawat.Nissa.Sabyan;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the audio cache map from the file FILENAME in the app's files folder (the JSON
 * {@link AudioCacheSaver} writes) and broadcasts LOADED with the map as AUDIO_CACHE. A file that
 * does not exist yet loads as an empty map; an unreadable file ends in ERROR.
 */
public class AudioCacheLoader extends IntentService {

    static final String EXTRA_AUDIO_CACHE = "com.nortetec.Sholawat.Nissa.Sabyan.extra.AUDIO_CACHE";
    static final String EXTRA_FILENAME = "com.nortetec.Sholawat.Nissa.Sabyan.extra.FILENAME";
    static final String BCAST_LOADED = "com.nortetec.Sholawat.Nissa.Sabyan.AudioCacheLoader.broadcast.LOADED";
    static final String BCAST_ERROR = "com.nortetec.Sholawat.Nissa.Sabyan.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = null;
        // A missing or empty filename skips the read and leaves map null, so the reply is ERROR.
        if (fileName != null && fileName.length() > 0) {
            File file = new File(getFilesDir(), fileName);
            try {
                map = file.exists() ? AudioCacheMap.fromJson(readText(file)) : new AudioCacheMap();
            } catch (IOException | JSONException e) {
                map = null;
            }
        }
        Intent broadcast = new Intent(map != null ? BCAST_LOADED : BCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        if (map != null) {
            // The map travels as a Parcelable extra and is rebuilt by AudioCacheMap.CREATOR on the
            // receiving side.
            broadcast.putExtra(EXTRA_AUDIO_CACHE, map);
        }
        sendBroadcast(broadcast);
    }

    /**
     * Collects the file in 8192-byte chunks and decodes it once at the end, so a multi-byte
     * character split across chunks still decodes correctly.
     */
    private static String readText(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FileInputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        return bytes.toString("UTF-8");
    }
}
