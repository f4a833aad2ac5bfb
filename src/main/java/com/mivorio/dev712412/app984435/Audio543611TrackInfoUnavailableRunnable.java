/*
 * Runnable for Audio543611 that closes dialog 3 and shows a long unable_to_get_track_info toast.
 * No info fields are set and dialog 2 is not opened.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class Audio543611TrackInfoUnavailableRunnable implements Runnable {

    final Audio543611 outer;

    Audio543611TrackInfoUnavailableRunnable(final Audio543611 outer) {
        this.outer = outer;
    }

    /**
     * Closes dialog 3 and tells the user the track info could not be fetched.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
