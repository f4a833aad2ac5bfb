/*
 * Ends a failed track info request on an Audio543589 screen: it removes dialog 3 and shows a long
 * toast with the unable-to-get-track-info message, without opening the info dialog or touching its
 * fields.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class Audio543589TrackInfoUnavailableRunnable implements Runnable {
    Audio543589TrackInfoUnavailableRunnable(Audio543589 activity) {
        this.outer = activity;
    }

    final Audio543589 outer;

    @Override // java.lang.Runnable
    public final void run() {
        // The dialog is removed before the message appears.
        outer.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
