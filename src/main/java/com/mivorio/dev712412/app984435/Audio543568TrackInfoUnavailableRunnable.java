/*
 * Runnable that removes dialog 3 from the given Audio543568 and shows a long toast saying the
 * track info could not be fetched.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class Audio543568TrackInfoUnavailableRunnable
  implements Runnable
{
  final Audio543568 audio;

  Audio543568TrackInfoUnavailableRunnable(Audio543568 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    // Dismisses dialog 3 and shows a toast with duration 1, which is Toast.LENGTH_LONG.
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
