package com.nortetec.Sholawat.Nissa.Sabyan;

final class TrackInfoLoadListener
    implements UrlTrackInfoTask.LoadListener {

	final Audio277427 owner;
    final AudioItem item;

    TrackInfoLoadListener(Audio277427 owner,
        AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(com.nortetec.Sholawat.Nissa.Sabyan.StreamStats streamStats) {
        owner.showTrackInfo(item, streamStats);
    }

    @Override
    public final void onLoadError(String streamUrl, int errorType) {
        // Only a malformed or unreadable page keeps the stream URL on the owner. A timeout is
        // ignored.
        switch (errorType) {
        case UrlTrackInfoTask.ERROR_MALFORMED:
        case UrlTrackInfoTask.ERROR_UNREADABLE:
        	owner.lastBadHtml = streamUrl;
            break;
        default:
            break;
        }
    }
}
