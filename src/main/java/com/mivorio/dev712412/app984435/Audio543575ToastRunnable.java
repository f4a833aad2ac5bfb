/*
 * Runnable that removes the activity's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class Audio543575ToastRunnable implements Runnable {
	final Audio543575 outer;
	Audio543575ToastRunnable(Audio543575 activity) {
		outer = activity;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
