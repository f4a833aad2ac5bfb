/*
 * Handles the case where no track info is available for Audio543581. It closes dialog 3 and shows
 * a long toast with the unable_to_get_track_info text.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class Audio543581TrackInfoUnavailableRunnable implements Runnable {
	final Audio543581 audio;
	Audio543581TrackInfoUnavailableRunnable(Audio543581 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// This only dismisses dialog 3 and shows a toast. The track-info fields stay unchanged.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
