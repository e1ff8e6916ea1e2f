/*
 * Fills the owner's track-info fields once an item is expanded, then opens the stream info dialog.
 * Title and description come from the item, while artist, album and year come from the expand
 * result when there is one.
 */
package com.nortetec.Sholawat.Nissa.Sabyan;

final class TrackInfoExpandListener
    implements ExpandListener {

	final Audio277427 owner;
    final AudioItem item;

    TrackInfoExpandListener(Audio277427 owner,
        AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onExpanded(com.nortetec.Sholawat.Nissa.Sabyan.ExpandResult expandResult) {
        // The progress dialog is removed before the info dialog is shown.
        owner.removeDialog(Audio277427.PROGRESS_DIALOG);
        owner.clearTrackInfoState();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (expandResult != null) {
            owner.trackInfoArtist = expandResult.artist;
            owner.trackInfoAlbum = expandResult.album;
            owner.trackInfoYear = expandResult.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is emptied whatever the result holds.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.bindTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(Audio277427.STREAM_INFO_DIALOG);
    }
}
