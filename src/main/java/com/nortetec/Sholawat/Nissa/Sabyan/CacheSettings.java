/*
 * Static switches only: the first two always return true, while storage availability is read from
 * Environment on every call, so callers get the current mount state rather than a stored one.
 */
package com.nortetec.Sholawat.Nissa.Sabyan;

import android.os.Environment;

/**
 * The audio cache's settings: whether cached copies on shared storage are kept, whether queued
 * downloads are restarted, and whether external storage can be used now.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    public static boolean isSharedStorageEnabled() {
        return true;
    }

    public static boolean isQueuedDownloadEnabled() {
        return true;
    }

    /** True when external storage is mounted for reading and writing. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
