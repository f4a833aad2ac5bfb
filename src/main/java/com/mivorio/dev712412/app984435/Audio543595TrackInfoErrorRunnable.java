/*
 * Covers the Audio543595 case where a track-info request ends with no data at all. Unlike the
 * fallback runnable, it leaves every track-info field, the task and the pending item as they are,
 * and it opens no info dialog.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of any track info.
 */
final class Audio543595TrackInfoErrorRunnable implements Runnable {
    final Audio543595 outer;

    Audio543595TrackInfoErrorRunnable(final Audio543595 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
