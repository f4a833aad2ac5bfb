/*
 * Turns the metadata read for one non-live item into the owner's track info display. It closes
 * dialog 3 and drops the finished task. Title and description come from the item, and artist,
 * album and year come from the metadata. The stream status field is blanked and scrolling starts
 * at the top before dialog 2 opens, so the dialog never shows text left over from a stream lookup.
 */
package com.mivorio.dev712412.app984435;

/**
 * Fills the track info from loaded metadata and shows it.
 */
final class Audio543567TrackInfoMetadataCallback implements MetadataCallback
{
	final AudioItem item;
	final Audio543567 owner;

	Audio543567TrackInfoMetadataCallback(Audio543567 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// Null metadata leaves artist, album and year empty, not stale from a previous track.
		if (metadata != null)
		{
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		// Fields and the ready flag are set before dialog 2 is shown, so the dialog is built from
		// them.
		owner.showingTrackInfo = true;
		owner.pendingTrackItem = null;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
