/*
 * Posted when there is no item to look up; it closes progress dialog 3 and shows a long toast
 * saying the track info could not be fetched.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class Audio543563TrackInfoUnavailableTask implements Runnable {
	final Audio543563 owner;

	Audio543563TrackInfoUnavailableTask(final Audio543563 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		// Only dialog 3 is dismissed. The track fields and trackInfoAvailable are left untouched.
		owner.removeDialog(3);
		Toast.makeText(
			owner,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
