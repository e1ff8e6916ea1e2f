/*
 * Runs MediaMetadataRetriever in doInBackground and hands the outcome, tags or null, to the
 * listener in onPostExecute; readTags and closeQuietly come from TrackInfoTask, and the retriever
 * is closed in finally whichever way reading ends.
 */
package com.nortetec.Sholawat.Nissa.Sabyan;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/** Reads the tags of a track given by file path or http(s) URL and hands them to the listener. */
class FileTrackInfoTask extends TrackInfoTask<String, ExpandResult> {
    private final ExpandListener listener;

    FileTrackInfoTask(ExpandListener listener) {
        this.listener = listener;
    }

    @Override
    protected ExpandResult doInBackground(String... params) {
        String source = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Remote sources use the overload that takes a headers map, here an empty one; any
            // other string is taken as a local path.
            if (source.startsWith("http://") || source.startsWith("https://")) {
                retriever.setDataSource(source, new HashMap<String, String>());
            } else {
                retriever.setDataSource(source);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A missing, unreadable or unsupported track has no tags to show.
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(retriever);
        }
    }

    @Override
    protected void onPostExecute(ExpandResult result) {
        listener.onExpanded(result);
    }
}
