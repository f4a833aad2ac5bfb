package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class Audio543607TrackInfoUnavailableRunnable
implements Runnable
{

    final Audio543607 this$0;

    Audio543607TrackInfoUnavailableRunnable(Audio543607 audio543607)
    {
        this$0 = audio543607;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the toast. Duration 1 is Toast.LENGTH_LONG.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
