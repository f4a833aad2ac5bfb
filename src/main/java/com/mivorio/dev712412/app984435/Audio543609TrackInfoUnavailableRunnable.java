/*
 * Runnable for Audio543609 used when track info cannot be obtained. It closes dialog 3 and shows a
 * long unable_to_get_track_info toast, leaving the info fields as they were.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class Audio543609TrackInfoUnavailableRunnable
    implements Runnable
{

    final Audio543609 owner;
    Audio543609TrackInfoUnavailableRunnable(Audio543609 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so it does not stay on screen
        // with the toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
