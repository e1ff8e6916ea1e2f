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
    public final void onLoadError(String html, int errorType) {
        // Only error types -3 and -1 keep the returned HTML on the owner. All other types are
        // ignored.
        switch (errorType) {
        case -3:
        case -1:
        	owner.lastBadHtml = html;
            break;
        default:
            break;
        }
    }
}
