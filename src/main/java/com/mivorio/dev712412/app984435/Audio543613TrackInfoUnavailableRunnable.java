/*
 * Ends a track-info lookup that produced nothing: dialog 3 on the Audio543613 screen is removed
 * and a long toast says the info could not be fetched.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class Audio543613TrackInfoUnavailableRunnable implements Runnable {

    Audio543613TrackInfoUnavailableRunnable(final Audio543613 audio) {
        this.audio = audio;
    }

    final Audio543613 audio;

    @Override
    public final void run() {
        audio.removeDialog(3);
        android.widget.Toast.makeText(audio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
