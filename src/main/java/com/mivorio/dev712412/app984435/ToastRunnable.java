/*
 * Runnable that, when run, removes dialog 3 from its owner and shows a long toast saying track
 * info could not be retrieved.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class ToastRunnable implements Runnable
{

    final Audio543585 owner;

    ToastRunnable(Audio543585 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
