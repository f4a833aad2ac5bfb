package com.mivorio.dev712412.app984435;

final class Audio543564TrackInfoFallbackRunnable implements Runnable
{
	final Audio543564 this$0;
	final AudioItem val$item;

	Audio543564TrackInfoFallbackRunnable(final Audio543564 audio, final AudioItem item)
	{
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void run()
	{
		// Runs when no metadata can be read. Only title and description are kept, and the pending
		// item is cleared before the fields are filled instead of after.
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.pendingItem = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.trackInfoAvailable = true;
		this.this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
