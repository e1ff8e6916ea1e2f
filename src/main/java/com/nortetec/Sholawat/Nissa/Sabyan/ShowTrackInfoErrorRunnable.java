package com.nortetec.Sholawat.Nissa.Sabyan;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable
    implements Runnable {

	final Audio277427 owner;

    ShowTrackInfoErrorRunnable(Audio277427 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Removes dialog 3 and shows the error as a toast; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
