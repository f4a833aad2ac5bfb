/*
 * Ends an Audio543594 track-info request that produced nothing to show. Progress dialog 3 is
 * removed and a long error toast appears, while no track-info field is touched.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class Audio543594TrackInfoUnavailableRunnable
  implements Runnable
{
  final Audio543594 audio;

  Audio543594TrackInfoUnavailableRunnable(Audio543594 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
