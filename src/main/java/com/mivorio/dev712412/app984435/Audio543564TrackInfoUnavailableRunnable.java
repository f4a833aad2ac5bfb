package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class Audio543564TrackInfoUnavailableRunnable implements Runnable
{
	final Audio543564 this$0;

	Audio543564TrackInfoUnavailableRunnable(final Audio543564 audio)
	{
		this.this$0 = audio;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		// Shows a long toast (1) in place of dialog 2.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
