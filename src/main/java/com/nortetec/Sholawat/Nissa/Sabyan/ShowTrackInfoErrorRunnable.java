/*
 * Closes the owner's progress dialog and shows a long toast reporting that track info could not be
 * fetched.
 */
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
        owner.removeDialog(Audio277427.PROGRESS_DIALOG);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
