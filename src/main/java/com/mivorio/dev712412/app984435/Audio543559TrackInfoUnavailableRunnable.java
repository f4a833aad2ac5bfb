/*
 * Dialog 3 is removed before the long toast appears, with the owner as the toast's context; the
 * owner's fetch and pending-item state stay as they are.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio543559TrackInfoUnavailableRunnable implements Runnable
{
    final Audio543559 owner;

    Audio543559TrackInfoUnavailableRunnable(Audio543559 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        Toast.makeText(
            this.owner,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).
            show();
    }
}
