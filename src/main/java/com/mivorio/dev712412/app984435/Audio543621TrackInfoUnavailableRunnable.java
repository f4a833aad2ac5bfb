/*
 * Runnable for a failed track-info lookup on Audio543621: it removes dialog 3 and shows a long
 * toast saying the track info could not be fetched.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class Audio543621TrackInfoUnavailableRunnable implements Runnable {
	final Audio543621 audio;
	
	Audio543621TrackInfoUnavailableRunnable(Audio543621 audio) {
		this.audio = audio;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
        // Toast.show needs a looper thread, so this runnable must run on the UI thread.
        Toast.makeText(audio, R.string.unable_to_get_track_info,
    		Toast.LENGTH_LONG).show();
	}
}
