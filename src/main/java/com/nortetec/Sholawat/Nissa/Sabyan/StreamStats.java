/*
 * Holds the numbers and title parsed from a Shoutcast status page. A single shared zero-filled
 * instance stands for the case where none could be read.
 */
package com.nortetec.Sholawat.Nissa.Sabyan;

/** A live stream's figures from its Shoutcast status page. */
class StreamStats {
    /**
     * Every figure is 0 and the title is "", so a caller that skips the reference check still
     * reads zeros and an empty title.
     */
    private static final StreamStats NONE = new StreamStats(0, 0, 0, 0, 0, 0, "");

    /** Non-zero while the server has a source on air. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbps. */
    public int bitrate;
    private final String songTitle;

    /** Arguments in the order of the status page's CSV. */
    StreamStats(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", so getSongTitle never returns null.
        this.songTitle = songTitle == null ? "" : songTitle;
    }

    /** The title now playing, or "" when the page names none. */
    String getSongTitle() {
        return songTitle;
    }

    /** The one shared "no figures" result; callers compare it by reference. */
    static StreamStats none() {
        return NONE;
    }
}
