/*
 * Runnable that reports a failed track-info read on Audio543603: it removes dialog 3 and shows a
 * long toast. It leaves the pending item and the task reference as they were.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

/**
 * Reports that the track info could not be read.
 */
final class Audio543603TrackInfoUnavailableRunnable implements Runnable {

    /**
     * Reference to the containing instance.
     */
    final Audio543603 outer;

    /**
     * Constructor.
     * @param outer enclosing instance
     */
    Audio543603TrackInfoUnavailableRunnable(final Audio543603 outer) {
        this.outer = outer;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        // Dialog 3 is removed, but the track info fields stay unchanged and dialog 2 is not shown.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
