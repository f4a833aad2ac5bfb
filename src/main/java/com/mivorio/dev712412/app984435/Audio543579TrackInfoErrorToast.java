/*
 * Runnable bound to one Audio543579 activity. removeDialog runs before the toast, so the progress
 * dialog is already closed when the long error message appears.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast instead of track info.
 */
final class Audio543579TrackInfoErrorToast implements Runnable {
	final Audio543579 activity;

	Audio543579TrackInfoErrorToast(Audio543579 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
