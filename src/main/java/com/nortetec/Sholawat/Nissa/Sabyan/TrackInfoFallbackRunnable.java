/*
 * Opens the stream info dialog without fetched metadata: title and description come from the item,
 * and artist, album, year and shoutcast are set empty.
 */
package com.nortetec.Sholawat.Nissa.Sabyan;

final class TrackInfoFallbackRunnable
    implements Runnable {

	final Audio277427 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio277427 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio277427.PROGRESS_DIALOG);
        owner.clearTrackInfoState();
        // Here the dialog is prepared before the fields are assigned and bound, unlike the expand
        // listener.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.bindTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio277427.STREAM_INFO_DIALOG);
    }
}
