/*
 * Runs when track info can't be fetched at all: it closes progress dialog 3 on its Audio543561
 * owner and tells the user with a toast.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class Audio543561TrackInfoUnavailableRunnable implements Runnable {
private final Audio543561 audio;

Audio543561TrackInfoUnavailableRunnable(Audio543561 audio) {
	this.audio = audio;
}

@Override
public final void run() {
	audio.removeDialog(3);
	// Only a long toast is shown; no track-info dialog opens.
	Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
