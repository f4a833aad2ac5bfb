/*
 * Holds only the activity and, when run, ends that activity's track info request on screen; its
 * track info fields are left as they are.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class Audio543556TrackInfoUnavailableRunnable implements Runnable {
    final Audio543556 audio;

    Audio543556TrackInfoUnavailableRunnable(Audio543556 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Closes dialog 3 and shows a long toast instead of track info.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
