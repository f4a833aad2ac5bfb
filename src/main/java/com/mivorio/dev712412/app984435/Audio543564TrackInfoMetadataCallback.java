package com.mivorio.dev712412.app984435;

final class Audio543564TrackInfoMetadataCallback implements MetadataCallback
{
	final Audio543564 this$0;
	final AudioItem val$item;

	Audio543564TrackInfoMetadataCallback(final Audio543564 audio, final AudioItem item)
	{
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata)
	{
		// Dialog 3 is removed first. Dialog 2 is shown only after every field is filled and
		// trackInfoAvailable is true.
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		if (metadata != null)
		{
			this.this$0.trackInfoArtist = metadata.artist;
			this.this$0.trackInfoAlbum = metadata.album;
			this.this$0.trackInfoYear = metadata.year;
		}
		else
		{
			// Null metadata blanks artist, album and year with empty strings rather than null.
			// The shoutcast text is cleared in every case.
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.trackInfoAvailable = true;
		this.this$0.pendingItem = null;
		this.this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
