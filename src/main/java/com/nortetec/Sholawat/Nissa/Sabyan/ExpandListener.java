package com.nortetec.Sholawat.Nissa.Sabyan;

/** Receives, on the main thread, the tags an asset or file track-info task read. */
interface ExpandListener {
    /** @param result the track's tags, or null when none could be read */
    void onExpanded(ExpandResult result);
}
