package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class Audio543608TrackInfoUnavailableRunnable
			implements Runnable {

	final Audio543608 this$0;

	Audio543608TrackInfoUnavailableRunnable(Audio543608 audio543608) {
		this$0 = audio543608;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. No track info dialog is shown on this path.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
