/*
 * Posted when the track-info progress dialog opens with no pending item. It closes dialog 3 and
 * tells the user by toast instead of showing info dialog 2.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class Audio543564TrackInfoUnavailableRunnable implements Runnable
{
	final Audio543564 owner;

	Audio543564TrackInfoUnavailableRunnable(final Audio543564 audio)
	{
		this.owner = audio;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		// Shows a long toast (1) in place of dialog 2.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
