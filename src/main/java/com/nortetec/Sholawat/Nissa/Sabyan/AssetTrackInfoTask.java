/*
 * Reads one asset track's metadata with MediaMetadataRetriever in doInBackground. The ExpandResult
 * from readTags, or null when the file cannot be read, goes to the listener in onPostExecute.
 */
package com.nortetec.Sholawat.Nissa.Sabyan;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads an asset track's tags from its descriptor, which it closes, and hands them to the listener. */
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, ExpandResult> {
    private final ExpandListener listener;

    AssetTrackInfoTask(ExpandListener listener) {
        this.listener = listener;
    }

    @Override
    protected ExpandResult doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length confine the retriever to this asset's slice of the file the
            // descriptor points into.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // An unreadable or unsupported file has no tags to show.
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(retriever);
            closeQuietly(afd);
        }
    }

    @Override
    protected void onPostExecute(ExpandResult result) {
        // Called with null too, so the listener must handle a failed read.
        listener.onExpanded(result);
    }
}
