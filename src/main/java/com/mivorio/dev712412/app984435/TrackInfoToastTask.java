/*
 * Removes dialog 3 from the given Audio543572 instance, then shows a long toast from it with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class TrackInfoToastTask implements Runnable {

	final Audio543572 outer;

	TrackInfoToastTask(
		final Audio543572 audio
	) {

		outer = audio;

	}

  @Override
  public final void run() {

    outer.removeDialog(3);

    Toast.makeText(
			outer,
      R.string.unable_to_get_track_info,
      Toast.LENGTH_LONG
    ).show();

  }

}
