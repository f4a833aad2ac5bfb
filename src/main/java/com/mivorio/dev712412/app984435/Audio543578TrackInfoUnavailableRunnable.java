/*
 * Posted when track info can't be fetched. It closes progress dialog 3 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class Audio543578TrackInfoUnavailableRunnable implements Runnable {
    final Audio543578 audio;

    Audio543578TrackInfoUnavailableRunnable(Audio543578 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
