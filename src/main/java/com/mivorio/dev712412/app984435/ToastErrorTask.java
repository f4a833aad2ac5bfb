/*
 * Runnable that dismisses dialog 3 on the given Audio543599 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class ToastErrorTask implements Runnable {
	private final Audio543599 audio;
	
	ToastErrorTask(Audio543599 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
