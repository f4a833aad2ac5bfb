/*
 * Closes the wait dialog of Audio543574 and shows the unable_to_get_track_info message as a long
 * toast; no track info field is changed and dialog 2 is not opened.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

/**
 * Used when no track info can be shown: the wait dialog is dismissed and a toast replaces dialog
 * 2.
 */
final class Audio543574TrackInfoUnavailableRunnable
        implements Runnable {
    final Audio543574 audio;

    Audio543574TrackInfoUnavailableRunnable(Audio543574 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        // dismiss the "wait for track info" dialog
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
