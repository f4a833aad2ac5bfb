/*
 * Ends a failed track info request on an Audio543592 screen. It removes dialog 3 and shows a long
 * toast with the unable-to-get-track-info text, leaving the info fields as they were.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

/**
 * A runnable used to show a {@link Toast} indicating that track information 
 * can not be viewed.
 *
 */
final class Audio543592TrackInfoToastRunnable implements Runnable {

	private final Audio543592 outer;

	Audio543592TrackInfoToastRunnable(Audio543592 outer) {
		this.outer = outer;
	}

	@Override
	public void run() {
		
		// Dialog 3 is removed before the toast so it does not stay open after the failure.
		outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
