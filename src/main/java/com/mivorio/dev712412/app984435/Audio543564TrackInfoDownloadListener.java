/*
 * Receives the outcome of a stream-info lookup for one track on behalf of the owning activity. A
 * result goes straight to owner.showTrackInfo with the item captured at construction. An error
 * only records the failing uri in owner.lastBadHtml, so the owner can skip that uri on a later
 * request.
 */
package com.mivorio.dev712412.app984435;

final class Audio543564TrackInfoDownloadListener implements StreamInfoTask2.LoadCallback
{
	final Audio543564 owner;
	final AudioItem item;

	Audio543564TrackInfoDownloadListener(final Audio543564 audio, final AudioItem item)
	{
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackMetadata2 status)
	{
		this.owner.showTrackInfo(this.item, status);
	}

	@Override
	public final void onError(final String uri, final int code)
	{
		// Only codes -3 and -1 store the uri. Any other error code leaves
		// lastBadHtml unchanged.
		if ((code == StreamInfoTask2.ERROR_NOT_7HTML) || (code == StreamInfoTask2.ERROR_FETCH))
		{
			this.owner.lastBadHtml = uri;
		}
	}
}
