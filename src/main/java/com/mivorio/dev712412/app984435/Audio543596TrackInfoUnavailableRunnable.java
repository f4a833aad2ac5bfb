/*
 * Ends a track info request on an Audio543596 screen that produced no item info, leaving the user
 * a message instead of any result dialog.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class Audio543596TrackInfoUnavailableRunnable implements Runnable {

    final Audio543596 audio;
	
	Audio543596TrackInfoUnavailableRunnable(Audio543596 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        
		// Removes dialog 3 and shows only a toast, so no track info dialog is opened.
		audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 
            Toast.LENGTH_LONG).show();
    }
}
