/*
 * Handles the case where no track info is available for Audio543582. It removes PROGRESS_DIALOG
 * and shows a long toast with the unable_to_get_track_info text.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class Audio543582TrackInfoUnavailableRunnable implements Runnable {
	Audio543582TrackInfoUnavailableRunnable(final Audio543582 audio) {
		outer = audio;
	}
	
	final Audio543582 outer;

	@Override
	public final void run() {
		// Must run on the UI thread, as it touches dialogs and shows a Toast.
		outer.removeDialog(Audio543582.PROGRESS_DIALOG);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
