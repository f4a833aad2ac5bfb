/*
 * Finishes a metadata lookup for one item on an Audio543590 screen. It closes dialog 3 and drops
 * the finished task. It copies the item's title and description and the metadata's artist, album
 * and year into the screen's fields. It then clears the pending item and shows dialog 2.
 */
package com.mivorio.dev712412.app984435;

/**
 * Fills the track info dialog from metadata when it arrives. A null result blanks artist, album
 * and year, so no values from an earlier track stay on screen.
 */
final class Audio543590TrackInfoMetadataCallback implements MetadataCallback {
	final Audio543590 audio;
	final AudioItem item;

	Audio543590TrackInfoMetadataCallback(Audio543590 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		if (trackMetadata != null) {
			audio.trackInfoArtist = trackMetadata.artist;
			audio.trackInfoAlbum = trackMetadata.album;
			audio.trackInfoYear = trackMetadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Metadata never carries Shoutcast text, so that field is always emptied on this path.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		// The pending item is cleared only once the fields are set, just before the dialog is
		// shown.
		audio.pendingTrackInfoItem = null;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
