/*
 * Runnable that ends an Audio543614 track info request with a message instead of a dialog; it
 * touches no track info field and leaves trackInfoTask and pendingItem as they are.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

// Tells the user that the track info could not be read
final class Audio543614TrackInfoFailureTask implements Runnable
{
	final Audio543614 outer;

    Audio543614TrackInfoFailureTask(Audio543614 activity)
    {
        this.outer = activity;
    }

    @Override
	public final void run()
    {
        this.outer.removeDialog(3);
        // No info dialog is shown here. The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
