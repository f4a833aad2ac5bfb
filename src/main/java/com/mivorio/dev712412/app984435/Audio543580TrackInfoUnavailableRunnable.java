/*
 * Handles the case where no track info can be shown for Audio543580. It closes dialog 3 and shows
 * a long toast with the unable_to_get_track_info text.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

	 final class Audio543580TrackInfoUnavailableRunnable implements Runnable {
		final Audio543580 audio;
		Audio543580TrackInfoUnavailableRunnable (Audio543580 audio) {
			this.audio=audio;
		}
		@Override
		public final void run() {
			// Shows only a toast. No track info dialog follows.
			audio.removeDialog(3);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
