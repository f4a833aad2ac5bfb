package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class UnableToGetInfoTask
	implements Runnable
{

	final Audio543593 activity;

	UnableToGetInfoTask(final Audio543593 activity)
	{
		this.activity = activity;
	}

	/**
	 * Unlike Audio543593ErrorTrackInfoTask, no info dialog follows. Only a long toast is shown.
	 */
	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
