/*
 * Closes dialog 3 on audio and shows a long toast saying the track info could not be retrieved.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class TrackInfoNotFoundRunnable implements Runnable {
    final Audio543623 audio;

    TrackInfoNotFoundRunnable(final Audio543623 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
