/*
 * Runnable for an Audio543591 screen that removes dialog 3 and shows a long toast saying the track
 * info could not be obtained, leaving the info fields untouched.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

/**
 * Replaces dialog 3 with a toast when no track info can be shown.
 */
final class Audio543591TrackInfoUnavailableRunnable implements Runnable {
	final Audio543591 owner;
	Audio543591TrackInfoUnavailableRunnable(Audio543591 parent) { owner = parent; }
	@Override
	final public void run() {
		owner.removeDialog(3);
		Toast.makeText(
			owner
		,  R.string.unable_to_get_track_info
		, Toast.LENGTH_LONG
		).show();
	}
}
