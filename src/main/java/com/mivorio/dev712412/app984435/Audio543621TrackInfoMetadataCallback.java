/*
 * Ends a metadata lookup for one AudioItem on Audio543621: title and description come from the
 * item, artist, album and year from the metadata, and the shared track-info fields then back
 * dialog 2.
 */
package com.mivorio.dev712412.app984435;

/**
 * Fills the track info fields for one item from its media metadata, then shows the info dialog.
 */
final class Audio543621TrackInfoMetadataCallback implements MetadataCallback {
	final Audio543621 audio;
	final AudioItem item;
	
	Audio543621TrackInfoMetadataCallback(Audio543621 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		audio.removeDialog(3);
		// Dropping the task reference marks the lookup finished before any field changes.
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		// Null metadata leaves artist, album and year as empty strings rather than null.
		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Shoutcast text is never taken from metadata on this path.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		// The available flag is set only after the fields are filled and the scroll offset is reset.
		audio.trackInfoAvailable = true;
		audio.pendingItem = null;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
