/*
 * Removes dialog 3 and shows a long toast saying the track information could not be obtained.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class AudioTrackInfoToastRunnable implements Runnable {
  final Audio543597 activity;

  AudioTrackInfoToastRunnable(Audio543597 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
