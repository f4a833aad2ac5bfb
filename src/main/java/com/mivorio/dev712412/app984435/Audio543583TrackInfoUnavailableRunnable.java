/*
 * Handles the case where no track info can be shown on Audio543583. It closes dialog 3 and shows a
 * long toast with the unable_to_get_track_info text.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class Audio543583TrackInfoUnavailableRunnable
  implements Runnable
{
  final Audio543583 activity;

  Audio543583TrackInfoUnavailableRunnable(Audio543583 audio)
  {
    this.activity = audio;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
