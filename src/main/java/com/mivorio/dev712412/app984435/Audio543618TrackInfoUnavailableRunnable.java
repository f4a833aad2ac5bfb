/*
 * Ends a track info request that can't be answered with a long toast, leaving every track info
 * field and the task state untouched.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class Audio543618TrackInfoUnavailableRunnable implements Runnable {
	final Audio543618 activity;

	Audio543618TrackInfoUnavailableRunnable(Audio543618 audio543618) {
		activity = audio543618;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed and a toast is shown instead of the track info dialog.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
