/*
 * Handles the case where no track info is available for Audio543584. It closes dialog 3 and shows
 * a long toast with the unable_to_get_track_info text, leaving all track-info fields unchanged.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class Audio543584TrackInfoUnavailableRunnable implements Runnable {
    final Audio543584 owner;

    Audio543584TrackInfoUnavailableRunnable(final Audio543584 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and a toast is shown instead of the track info dialog.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
