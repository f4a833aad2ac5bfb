/*
 * Runnable that, when run, removes the owner's dialog with id 3 and shows a long toast saying
 * track info was unavailable.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable
{

	final Audio543577 owner;

	UnableToGetTrackInfoRunnable(final Audio543577 owner)
	{
		super();
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
