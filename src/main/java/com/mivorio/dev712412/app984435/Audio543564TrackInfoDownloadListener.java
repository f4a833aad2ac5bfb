package com.mivorio.dev712412.app984435;

final class Audio543564TrackInfoDownloadListener implements StreamInfoTask2.LoadCallback
{
	final Audio543564 this$0;
	final AudioItem val$item;

	Audio543564TrackInfoDownloadListener(final Audio543564 audio, final AudioItem item)
	{
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void onResult(final TrackMetadata2 downloadResult)
	{
		this.this$0.showTrackInfo(this.val$item, downloadResult);
	}

	@Override
	public final void onError(final String error, final int status)
	{
		// Only statuses -3 and -1 store the message. Any other error status leaves
		// downloadErrorMessage unchanged.
		if ((status == -3) || (status == -1))
		{
			this.this$0.downloadErrorMessage = error;
		}
	}
}
