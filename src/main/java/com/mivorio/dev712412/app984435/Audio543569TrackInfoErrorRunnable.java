/*
 * Runs when a track-info lookup fails: it closes progress dialog 3 on Audio543569 and shows a long
 * toast saying the info could not be fetched.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

// Tells the user that the track info could not be fetched.
final class Audio543569TrackInfoErrorRunnable implements Runnable {

  private final Audio543569 audio;

  Audio543569TrackInfoErrorRunnable(Audio543569 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    // The track fields and trackInfoShown are left untouched, so any earlier info stays as it was.
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
