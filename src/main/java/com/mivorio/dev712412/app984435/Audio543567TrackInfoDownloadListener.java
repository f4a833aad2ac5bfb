/*
 * Sends the outcome of a StreamInfoTask2 lookup back to its Audio543567 screen. A result goes to
 * showConfirmAndRun together with the stored item, and only the ERROR_NOT_7HTML and ERROR_FETCH
 * failures record their uri in lastBadHtml.
 */
package com.mivorio.dev712412.app984435;

/**
 * Load callback for one item, holding the screen and that item.
 */
final class Audio543567TrackInfoDownloadListener implements StreamInfoTask2.LoadCallback
{
	final AudioItem item;
	final Audio543567 owner;

	Audio543567TrackInfoDownloadListener(Audio543567 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata2 status)
	{
		owner.showConfirmAndRun(item, status);
	}

	@Override
	public final void onError(String uri, int code)
	{
		// Only codes -3 and -1 keep the uri as the last error; others are dropped.
		if (code == StreamInfoTask2.ERROR_NOT_7HTML || code == StreamInfoTask2.ERROR_FETCH)
			owner.lastBadHtml = uri;
	}
}
