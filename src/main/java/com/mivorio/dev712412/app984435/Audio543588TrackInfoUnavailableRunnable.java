/*
 * Posted for Audio543588 when track info is requested with no item. It closes the progress dialog
 * and shows a long error toast.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class Audio543588TrackInfoUnavailableRunnable implements Runnable {

	final Audio543588 outer;

	Audio543588TrackInfoUnavailableRunnable(Audio543588 activity) {
		
		this.outer = activity;
	}

	@Override
	public final void run() {
		// This only closes dialog 3 and shows a toast. The track info fields stay unchanged.
		outer.removeDialog(3);
		Toast.makeText(outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
