/*
 * Posted when no track info can be had. It drops progress dialog 3 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class Audio543612TrackInfoUnavailableRunnable
  implements Runnable
{
  final Audio543612 audio;

  Audio543612TrackInfoUnavailableRunnable(Audio543612 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    // The pending dialog 3 is removed before the failure toast appears.
    this.audio.removeDialog(3);
    // The value 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
