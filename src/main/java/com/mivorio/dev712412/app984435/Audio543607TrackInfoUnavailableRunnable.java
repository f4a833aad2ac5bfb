/*
 * Runnable for Audio543607 that closes dialog 3 and shows a long unable_to_get_track_info toast.
 * It sets no info fields and opens no dialog.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class Audio543607TrackInfoUnavailableRunnable
implements Runnable
{

    final Audio543607 owner;

    Audio543607TrackInfoUnavailableRunnable(Audio543607 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the toast. Duration 1 is Toast.LENGTH_LONG.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
