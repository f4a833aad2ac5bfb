/*
 * Posted when no track is pending for a lookup. It removes progress dialog 3 and shows a long
 * toast saying the track info could not be fetched.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class Audio543600TrackInfoUnavailableRunnable implements Runnable {
	final Audio543600 audio;
	
	Audio543600TrackInfoUnavailableRunnable(Audio543600 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
