/*
 * Runnable that removes dialog 3 from Audio543602 and shows a long unable_to_get_track_info toast.
 * It writes no track-info field.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class Audio543602TrackInfoUnavailableRunnable implements Runnable{
    final Audio543602 audio;

    Audio543602TrackInfoUnavailableRunnable(Audio543602 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Only dismisses dialog 3 and shows a toast; no track info dialog is opened.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
