/*
 * Runnable for Audio543608 that closes dialog 3 and tells the user by a long toast that track info
 * could not be obtained.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class Audio543608TrackInfoUnavailableRunnable
			implements Runnable {

	final Audio543608 owner;

	Audio543608TrackInfoUnavailableRunnable(Audio543608 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. No track info dialog is shown on this path.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
