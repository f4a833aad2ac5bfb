/*
 * Copies the result of a media-metadata read into the owner's track-info fields and swaps the
 * progress dialog for the info dialog. The item always supplies title and description, while the
 * metadata supplies only artist, album and year.
 */
package com.mivorio.dev712412.app984435;

/**
 * Fills the owner's track info from media metadata and shows dialog 2. Null metadata leaves
 * artist, album and year as empty strings.
 */
final class Audio543570TrackInfoMetadataCallback implements MetadataCallback {

	final Audio543570 owner;
	final AudioItem item;
	
	Audio543570TrackInfoMetadataCallback(Audio543570 v, AudioItem i) {
		owner = v;
		item = i;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		owner.removeDialog(3);
		// The finished lookup is dropped before the fields are assigned.
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Media metadata carries no stream statistics, so the stream section of the dialog is
		// always hidden on this path.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// Cleared before showDialog, so a save of the instance state from here on no longer
		// restarts this lookup.
		owner.pendingItem = null;
		owner.showDialog(2);
		Analytics.trackEvent("Audio",
				"Show Track Info",
				"MediaMetadata");
	}
}
