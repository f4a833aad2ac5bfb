/*
 * Runnable that ends an Audio543620 track-info lookup with no item: it closes progress dialog 3
 * and shows a long toast instead of the info dialog.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class Audio543620TrackInfoUnavailableRunnable implements Runnable {
    final Audio543620 audio;

    Audio543620TrackInfoUnavailableRunnable(Audio543620 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // No track info dialog is shown on this path; a toast replaces it.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
