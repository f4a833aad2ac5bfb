/*
 * Success path of the track-info request: it takes the same steps as the error runnable, but takes
 * artist, album and year from the metadata.
 */
package com.mivorio.dev712412.app984435;

/**
 * Fills the owner's track-info fields from the metadata, using empty strings when none came back,
 * then marks the info ready and shows dialog 2.
 */
final class Audio543577TrackInfoMetadataCallback implements MetadataCallback
{

	final Audio543577 owner;

	final AudioItem item;

	Audio543577TrackInfoMetadataCallback(final Audio543577 owner, final AudioItem item)
	{
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata)
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;

		owner.trackInfoTitle = item.title;

		// A null metadata gives the same empty artist, album and year as the error path; a
		// non-null one is copied as is, so its null fields stay null.
		if (metadata != null)
		{
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		// This path never sets a shoutcast value.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;
		// Set only after every track-info field has been assigned.
		owner.trackInfoReady = true;
		// Unlike the error runnable, pendingItem is cleared only after the ready flag is set.
		owner.pendingItem = null;

		owner.showDialog(2);

		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}
