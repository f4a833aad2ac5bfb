/*
 * Runnable that ends an Audio543617 track info request with a long toast rather than a dialog; no
 * owner field changes.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class Audio543617TrackInfoUnavailableRunnable implements Runnable {
	final Audio543617 owner;

	@Override
	public final void run() {
		this.owner.removeDialog(3);

		// The duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
		Toast.makeText(this.owner,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio543617TrackInfoUnavailableRunnable(Audio543617 owner) {
		this.owner = owner;
	}
}
