/*
 * Runnable that ends a track info request with no result. It keeps only the owning activity and
 * writes no track info fields, so the stored values stay as they were.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class Audio543604TrackInfoUnavailableRunnable implements Runnable {
    final Audio543604 owner;
    Audio543604TrackInfoUnavailableRunnable(final Audio543604 activity) {
        this.owner = activity;
    }

    /**
     * Closes dialog 3 and shows a toast in place of the track info dialog.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
