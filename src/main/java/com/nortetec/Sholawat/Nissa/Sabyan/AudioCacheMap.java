/*
 * Keeps per-URI cache entries, each holding availability, state, file path and progress, in a
 * HashMap guarded by the object's lock, and implements AudioCacheStore. Status changes go through
 * update, which tells the single StatusListener after releasing the lock. The other setters touch
 * only entries that already exist, so an entry must first be created by setStatus or
 * setProgressStatus. toJson and fromJson, like writeToParcel and CREATOR, handle the same five
 * fields per entry, so a field added to one side of a pair must be added to the other.
 */
package com.nortetec.Sholawat.Nissa.Sabyan;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache's entries in memory, keyed by a track's URI. It travels between
 * {@link AudioCacheService}, {@link AudioCacheSaver} and {@link AudioCacheLoader} as a parcel
 * and is stored on disk as JSON. Its methods may be called from the main thread and from
 * background tasks.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    /** The shared "no cache" value; it is never filled. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Guarded by this. Every access holds the lock except inside fromJson and CREATOR, which fill
     * a map no other thread has seen yet.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * Volatile so update can read it without the lock. There is one listener at a time, and
     * setting a new one replaces the previous.
     */
    private volatile StatusListener listener;

    public AudioCacheMap() {
    }

    /** The folder on external storage that holds this app's cached audio. */
    @Override
    public String getCacheDirectory() {
        // The package part of the path is this class's Java package name.
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio";
    }

    /** The entry for the key, or an empty item when there is none. */
    @Override
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** True when the key has an entry whose downloaded copy is available. */
    @Override
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /** Changes an existing entry only. */
    @Override
    public synchronized void setAvailable(String key, boolean isAvailable) {
        CacheItem item = items.get(key);
        if (item != null) {
            item.cached = isAvailable;
        }
    }

    /** Changes an existing entry only. */
    @Override
    public synchronized void setProgress(String key, int progress) {
        CacheItem item = items.get(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** Creates the entry when it is missing; a changed status is passed to the listener. */
    @Override
    public void setStatus(String key, CacheItem.CacheState status) {
        // Passes false, so an existing entry's progress is left as it was.
        update(key, false, 0, status);
    }

    /** As setStatus, and also sets the entry's progress. */
    @Override
    public void setProgressStatus(String key, int progress, CacheItem.CacheState status) {
        update(key, true, progress, status);
    }

    /**
     * Changes the map under the lock and calls the listener after releasing it, on the caller's
     * thread, so a listener may call back into this map.
     */
    private void update(String key, boolean setProgress, int progress, CacheItem.CacheState status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = items.get(key);
            if (item == null) {
                item = new CacheItem();
                items.put(key, item);
            }
            if (setProgress) {
                item.progress = progress;
            }
            // Example: two setStatus calls with the same state for a key notify at most once,
            // because the second call finds the state unchanged.
            changed = item.state != status;
            item.state = status;
        }
        StatusListener l = listener;
        if (changed && l != null) {
            l.onStatusChanged(key, status);
        }
    }

    /** Changes an existing entry only. */
    @Override
    public synchronized void setFilePath(String key, String filePath) {
        CacheItem item = items.get(key);
        if (item != null) {
            item.filePath = filePath;
        }
    }

    /** The path of the entry's copy, or "" when there is no entry. */
    @Override
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.filePath : "";
    }

    /**
     * A file name that is safe on any file system and unique to the URI: the MD5 of the URI in
     * hex, followed by the extension of the URI's last path segment, if it has a short one.
     */
    @Override
    public String getAlias(String key) {
        StringBuilder alias = new StringBuilder();
        try {
            // Each byte becomes two lowercase hex digits, so the hash part is always 32
            // characters.
            for (byte b : MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"))) {
                alias.append(String.format("%02x", b & 0xff));
            }
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // Java requires every platform to support MD5 and UTF-8, so this is not expected to be
            // reached.
            throw new IllegalStateException(e);
        }
        // Query and fragment are cut off before the extension is sought.
        String path = key.split("[?#]", 2)[0];
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // Example: key a/b/song.MP3?x=1 gives name song.MP3 and suffix MP3, which matches, so
        // ".mp3" follows the hash. A suffix longer than five characters, an empty suffix or a name
        // with no dot adds nothing.
        if (dot >= 0 && name.substring(dot + 1).matches("[A-Za-z0-9]{1,5}")) {
            alias.append(name.substring(dot).toLowerCase());
        }
        return alias.toString();
    }

    @Override
    public String generatePath(String key) {
        // Only joins folder and alias; the folder is not created here.
        return getCacheDirectory() + "/" + getAlias(key);
    }

    @Override
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    /** The entries as JSON text, the form {@link AudioCacheSaver} writes. */
    public synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        // Follows HashMap order, so the order of entries in the array can differ between saves.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("uri", entry.getKey())
                    .put("cached", item.cached)
                    .put("state", item.state.name())
                    .put("path", item.filePath)
                    .put("progress", item.progress));
        }
        return new JSONObject().put("items", array).toString();
    }

    /** Reads the JSON text {@link #toJson()} writes. */
    public static AudioCacheMap fromJson(String json) throws JSONException {
        // Every field is required: a missing one throws JSONException, so one bad entry fails the
        // whole file. A uri listed twice keeps the later entry.
        AudioCacheMap map = new AudioCacheMap();
        JSONArray array = new JSONObject(json).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.cached = object.getBoolean("cached");
            try {
                item.state = CacheItem.CacheState.valueOf(object.getString("state"));
            } catch (IllegalArgumentException e) {
                // Rethrown as JSONException so that callers handle an unknown state together with
                // the other parse errors.
                throw new JSONException("unknown state " + object.getString("state"));
            }
            item.filePath = object.getString("path");
            item.progress = object.getInt("progress");
            map.items.put(object.getString("uri"), item);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeInt(item.cached ? 1 : 0);
            out.writeString(item.state.name());
            out.writeString(item.filePath);
            out.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Reads the fields in exactly the order writeToParcel wrote them.
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = in.readString();
                CacheItem item = new CacheItem();
                item.cached = in.readInt() != 0;
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.filePath = in.readString();
                item.progress = in.readInt();
                map.items.put(key, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
