/*
 * Runnable that ends an Audio543616 track info request with a long toast instead of a dialog,
 * leaving all owner fields untouched.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class Audio543616TrackInfoErrorToast implements Runnable {
	final Audio543616 owner;

	Audio543616TrackInfoErrorToast(final Audio543616 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// This removes the same dialog as the other track-info handlers before the toast appears.
		owner.removeDialog(3);

		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
