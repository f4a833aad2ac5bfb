/*
 * Turns the outcome of a metadata read for one AudioItem into the Audio543593 info dialog. It
 * closes progress dialog 3, drops the finished task and writes the screen's shared trackInfo
 * fields. It then opens dialog 2 and sends a MediaMetadata analytics event.
 */
package com.mivorio.dev712412.app984435;

final class Audio543593TrackMetadataCallback
	implements MetadataCallback
{

	final Audio543593 activity;
	final AudioItem item;

	Audio543593TrackMetadataCallback(final Audio543593 activity, final AudioItem audioItem)
	{
		this.activity = activity;
		this.item = audioItem;
	}

	/**
	 * Null metadata still opens the info dialog, with artist, album and year left blank. The title
	 * and description always come from the item.
	 */
	@Override
	public final void onMetadata(final TrackMetadata metadata)
	{
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.trackInfoTitle = this.item.title;
		if (metadata != null)
		{
			this.activity.trackInfoArtist = metadata.artist;
			this.activity.trackInfoAlbum = metadata.album;
			this.activity.trackInfoYear = metadata.year;
		}
		else
		{
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// Always cleared, so a value from an earlier track is never shown.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		// The pending item is cleared only after the fields are written, right before the dialog
		// opens. The error path in Audio543593ErrorTrackInfoTask clears it before filling them.
		this.activity.pendingTrackInfoItem = null;
		this.activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}
