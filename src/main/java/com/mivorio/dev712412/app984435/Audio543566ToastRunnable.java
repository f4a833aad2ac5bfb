/*
 * Closes dialog 3 on the activity and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class Audio543566ToastRunnable
    implements Runnable
{

    Audio543566ToastRunnable(Audio543566 activity)
    {
        audio = activity;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio543566 audio;
}
