package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class Audio543571TrackInfoUnavailableRunnable implements Runnable {
	final Audio543571 this$0;

	Audio543571TrackInfoUnavailableRunnable(Audio543571 audio543571) {
		this$0 = audio543571;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// The duration value 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
