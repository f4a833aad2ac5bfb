package com.mivorio.dev712412.app984435;

/**
 * Fills the track info from loaded metadata and shows it.
 */
final class Audio543567$17 implements MetadataCallback
{
	final AudioItem item;
	final Audio543567 owner;

	Audio543567$17(Audio543567 audio543567, AudioItem audioitem)
	{
		owner = audio543567;
		item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackmetadata)
	{
		owner.removeDialog(3);
		Audio543567.clearTrackInfo(owner);
		owner.title = item.title;
		// Null metadata leaves artist, album and genre empty, not stale from a previous track.
		if (trackmetadata != null)
		{
			owner.artist = trackmetadata.artist;
			owner.album = trackmetadata.album;
			owner.genre = trackmetadata.genre;
		} else
		{
			owner.artist = "";
			owner.album = "";
			owner.genre = "";
		}
		owner.subtitle = "";
		owner.path = item.path;
		Audio543567.updateTrackInfoFields(owner);
		// Fields and the ready flag are set before dialog 2 is shown, so the dialog is built from
		// them.
		owner.trackInfoReady = true;
		Audio543567.resetTrackInfoPanel(owner);
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
