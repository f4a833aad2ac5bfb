/*
 * Bridges a StreamInfoTask2 load to one Audio543577 and AudioItem: a result goes to
 * owner.showTrackInfo with that item, and an error only records the uri.
 */
package com.mivorio.dev712412.app984435;

/**
 * Download callback for one track-info request; completion is handed to the owner together with
 * the item it was made for.
 */
final class Audio543577TrackInfoDownloadListener implements StreamInfoTask2.LoadCallback
{

	final Audio543577 owner;

	final AudioItem item;

	Audio543577TrackInfoDownloadListener(final Audio543577 owner, final AudioItem item)
	{
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackMetadata2 status)
	{
		owner.showTrackInfo(item, status);
	}

	@Override
	public final void onError(final String uri, final int code)
	{
		// keep the uri only for these codes
		if (code == StreamInfoTask2.ERROR_NOT_7HTML ||
				code == StreamInfoTask2.ERROR_FETCH)
		{
			// Other codes leave lastBadHtml untouched, so it holds the last uri that failed with
			// either of these two codes.
			owner.lastBadHtml = uri;
		}
	}

}
