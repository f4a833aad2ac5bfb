/*
 * Runnable for Audio543610 that ends a lookup with no result. It closes dialog 3 and shows a long
 * unable_to_get_track_info toast without touching the info fields.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast; 1 is Toast.LENGTH_LONG.
 */
final class Audio543610TrackInfoUnavailableRunnable implements Runnable {

    final com.mivorio.dev712412.app984435.Audio543610 owner;

    Audio543610TrackInfoUnavailableRunnable(com.mivorio.dev712412.app984435.Audio543610 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
