/*
 * Closes dialog 3 on Audio543560 and shows a long toast, with the owner as context, saying track
 * info couldn't be fetched.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class Audio543560TrackInfoUnavailableRunnable  implements Runnable {

    final Audio543560 outer;

    Audio543560TrackInfoUnavailableRunnable(Audio543560 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
