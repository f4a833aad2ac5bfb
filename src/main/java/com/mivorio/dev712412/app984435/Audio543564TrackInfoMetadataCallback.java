/*
 * Completion callback for a metadata lookup on a track that is not a live stream, whether the
 * track is read from an asset or fetched by uri. It copies artist, album and year from the result
 * into the owner's track-info fields. Title and description come from the item captured at
 * construction. It then clears the owner's task and pending item and opens info dialog 2.
 */
package com.mivorio.dev712412.app984435;

final class Audio543564TrackInfoMetadataCallback implements MetadataCallback
{
	final Audio543564 owner;
	final AudioItem item;

	Audio543564TrackInfoMetadataCallback(final Audio543564 audio, final AudioItem item)
	{
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata)
	{
		// Dialog 3 is removed first. Dialog 2 is shown only after every field is filled and
		// trackInfoAvailable is true.
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.trackInfoTitle = this.item.title;
		if (metadata != null)
		{
			this.owner.trackInfoArtist = metadata.artist;
			this.owner.trackInfoAlbum = metadata.album;
			this.owner.trackInfoYear = metadata.year;
		}
		else
		{
			// Null metadata blanks artist, album and year with empty strings rather than null.
			// The shoutcast text is cleared in every case.
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.trackInfoAvailable = true;
		// pendingItem is cleared only at the end, so instance state saved before this point still
		// carries the item and a recreated activity restarts the lookup.
		this.owner.pendingItem = null;
		this.owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
