/*
 * Runnable that removes dialog 3 on the outer activity and shows a long unable_to_get_track_info
 * toast. It leaves every track-info field, the task reference and the pending item untouched.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

/**
 * Unlike the other track-info paths, no info dialog opens; the user sees only a long toast.
 */
final class Audio543601TrackInfoUnavailableTask implements Runnable {
    final Audio543601 outer;
    Audio543601TrackInfoUnavailableTask(Audio543601 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
