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
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// Null metadata leaves artist, album and genre as empty strings rather than null.
		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoGenre = metadata.genre;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoGenre = "";
		}
		audio.trackInfoComment = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfo();
		// The available flag is set only after updateTrackInfo has run on the filled fields.
		audio.trackInfoAvailable = true;
		audio.downloadTrackInfoAsync();
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
