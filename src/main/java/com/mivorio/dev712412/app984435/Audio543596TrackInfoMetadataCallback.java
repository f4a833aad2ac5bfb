/*
 * Turns parsed media metadata for one item into the Audio543596 track info dialog. It closes
 * dialog 3, clears the running task, copies the item's title and description plus any artist,
 * album and year into the screen's fields, then opens dialog 2 and records the event.
 */
package com.mivorio.dev712412.app984435;

/**
 * Shows track info from the loaded media metadata
 * 
 */
final class Audio543596TrackInfoMetadataCallback implements MetadataCallback {
	final Audio543596 audio;
	final AudioItem item;

	Audio543596TrackInfoMetadataCallback(Audio543596 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// close previous dialog
		audio.removeDialog(3);

		audio.infoTask = null;

		// set trackinfo
		audio.trackInfoTitle = item.title;
		// Without metadata the artist, album and year are cleared, so values from an earlier track
		// never remain.
		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Shoutcast info is always cleared on this path.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;

		// show trackinfo
		audio.showingTrackInfo = true;
		// Cleared just before showDialog, so the item no longer counts as waiting for info when
		// the result dialog opens.
		audio.pendingItem = null;
		
		audio.showDialog(2);
		Analytics.trackEvent("Audio",
				"Show Track Info", "MediaMetadata");

	}
}
