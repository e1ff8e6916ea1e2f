/*
 * A plain mutable record with public fields; a fresh entry has an empty path rather than a null
 * one, and progress 0.
 */
package com.nortetec.Sholawat.Nissa.Sabyan;

/**
 * One entry of the audio cache: whether the downloaded copy is available, its status, the path
 * of the copy and the stored progress.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean cached;
    public CacheState state = CacheState.NONE;
    public String filePath = "";
    public int progress;

    /** An entry that is not cached and has status NONE. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
