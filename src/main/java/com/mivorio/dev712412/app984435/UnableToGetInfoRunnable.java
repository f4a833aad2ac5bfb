/*
 * Removes dialog 3 from the given Audio543606 and shows a long toast saying track information is
 * unavailable; post it to the main thread.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {

	final Audio543606 audio;

	UnableToGetInfoRunnable(Audio543606 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
