/*
 * Runnable that ends an Audio543615 track info request by removing dialog 3 and showing a long
 * toast; no track info field changes.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class Audio543615TrackInfoUnavailableRunnable
  implements Runnable {
  final Audio543615 outer;

  Audio543615TrackInfoUnavailableRunnable(Audio543615 outer) {
    this .outer = outer;
  }

  @Override
  public final void run() {
    this .outer.removeDialog(3);
    Toast.makeText(this .outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
