/*
 * Runnable that ends a failed track-info lookup on Audio543622 by clearing dialog 3 and telling
 * the user, with a long toast, that the info could not be fetched.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class Audio543622TrackInfoToastRunnable implements Runnable {

	  final Audio543622 audio;

	  Audio543622TrackInfoToastRunnable(Audio543622 audio) {
	    this.audio = audio;
	  }

	  @Override
	  public final void run() {
	    this.audio.removeDialog(3);
	    // 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message is shown.
	    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	  }
	
}
