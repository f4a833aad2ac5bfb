/*
 * Runs when no track info can be obtained: it closes the progress dialog on its Audio543562 owner
 * and shows a long toast.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class Audio543562TrackInfoFailedRunnable implements Runnable {
	final Audio543562 audio;

	Audio543562TrackInfoFailedRunnable(Audio543562 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Only removes dialog 3 and shows a toast; dialog 2 does not open here.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
