/*
 * Runnable posted for an Audio543619 activity when there is no item to look up. run closes
 * progress dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class Audio543619TrackInfoUnavailableRunnable
  implements Runnable
{
  final Audio543619 activity;

  Audio543619TrackInfoUnavailableRunnable(Audio543619 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    // Closes dialog 3 as the other track info callbacks do, but shows a message instead of the
    // info dialog.
    this.activity.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
