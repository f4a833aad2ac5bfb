package com.mivorio.dev712412.app984435;

/**
 * Load callback for one item, holding the screen and that item.
 */
final class Audio543567TrackInfoDownloadListener implements StreamInfoTask2.LoadCallback
{
	final AudioItem item;
	final Audio543567 owner;

	Audio543567TrackInfoDownloadListener(Audio543567 audio543567, AudioItem audioitem)
	{
		owner = audio543567;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackMetadata2 trackmetadata2)
	{
		owner.showConfirmAndRun(item, trackmetadata2);
	}

	@Override
	public final void onError(String s, int j)
	{
		// Only message codes -3 and -1 are kept as the last error; others are dropped.
		if (j == -3 || j == -1)
			owner.lastBadHtml = s;
	}
}
