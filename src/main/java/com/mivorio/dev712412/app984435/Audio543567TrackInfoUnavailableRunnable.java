/*
 * Posted when no item is pending for a track info lookup. It closes progress dialog 3 and shows a
 * long toast saying that track info could not be fetched.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info is unavailable.
 */
final class Audio543567TrackInfoUnavailableRunnable
	implements Runnable
{

	final Audio543567 owner;

	Audio543567TrackInfoUnavailableRunnable(Audio543567 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, com.mivorio.dev712412.app984435.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
