/*
 * Gives the track-info tasks a shared AsyncTask base with two helpers. One turns a
 * MediaMetadataRetriever's tags into an ExpandResult; the other releases resources without letting
 * a failed close end the task.
 */
package com.nortetec.Sholawat.Nissa.Sabyan;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Common base of the background look-ups behind the track info dialog. The screens keep the
 * running one so they can cancel it; the subclasses read a track's tags or a stream's status.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** The title, artist, album and year of the retriever's source; null when it has none of them. */
    static ExpandResult readTags(MediaMetadataRetriever retriever) {
        ExpandResult result = new ExpandResult();
        result.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        result.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        result.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        result.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Null lets callers tell a source with no tags from one with some; any single tag is
        // enough for a result.
        if (result.title == null && result.artist == null && result.album == null && result.year == null) {
            return null;
        }
        return result;
    }

    /** Closes a retriever or descriptor, ignoring failures: the tags are already read. */
    static void closeQuietly(AutoCloseable closeable) {
        try {
            closeable.close();
        } catch (Exception e) {
            // The failure is only logged, so the result already built is still returned.
            e.printStackTrace();
        }
    }
}
