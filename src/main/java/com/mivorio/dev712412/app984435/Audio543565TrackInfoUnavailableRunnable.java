/*
 * Closes progress dialog 3 and tells the user with a long toast that track info could not be
 * obtained.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class Audio543565TrackInfoUnavailableRunnable implements Runnable {
    final Audio543565 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG, and dialog 3 is closed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio543565TrackInfoUnavailableRunnable(Audio543565 audio)
    {
        this.audio = audio;
    }
}
