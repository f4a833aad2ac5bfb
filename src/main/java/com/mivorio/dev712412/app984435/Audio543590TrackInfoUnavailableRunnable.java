/*
 * Posted when no track info can be produced for an Audio543590 screen. It removes dialog 3 and
 * shows a long toast with the unable-to-get-track-info message instead.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure without opening the info dialog.
 */
final class Audio543590TrackInfoUnavailableRunnable implements Runnable {
	final Audio543590 audio;

	Audio543590TrackInfoUnavailableRunnable(Audio543590 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio,
			R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
