/*
 * Ends a track-info lookup that produced nothing to show. The owner's track-info fields and
 * pending item are left untouched.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast; no track info is shown.
 */
final class Audio543570TrackInfoFailureTask implements Runnable {

	final Audio543570 owner;

	Audio543570TrackInfoFailureTask(Audio543570 v) {
		owner = v;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
