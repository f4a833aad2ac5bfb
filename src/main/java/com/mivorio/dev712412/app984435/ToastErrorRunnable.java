/*
 * Used when track info cannot be obtained: it dismisses dialog 3 and shows a long toast saying so.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable
{
    final Audio543576 owner;

    ToastErrorRunnable(Audio543576 audio) {
        this.owner = audio;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
