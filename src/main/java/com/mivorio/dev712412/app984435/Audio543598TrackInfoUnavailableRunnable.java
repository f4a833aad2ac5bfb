/*
 * Closes the owner's progress dialog 3 and shows the unable_to_get_track_info message as a long
 * toast. None of the owner's track-info fields are touched.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class Audio543598TrackInfoUnavailableRunnable implements Runnable {
    final Audio543598 owner;

    Audio543598TrackInfoUnavailableRunnable(Audio543598 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
