package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class Audio543617TrackInfoUnavailableRunnable implements Runnable {
	final Audio543617 this$0;

	@Override
	public final void run() {
		this.this$0.removeDialog(3);

		// The duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
		Toast.makeText(this.this$0,
				R.string.unable_to_get_track_info, 1).show();
	}

	Audio543617TrackInfoUnavailableRunnable(Audio543617 paramAudio543617) {
		this.this$0 = paramAudio543617;
	}
}
