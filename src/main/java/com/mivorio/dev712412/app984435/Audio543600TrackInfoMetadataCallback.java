/*
 * Receives metadata read for a non-stream track and fills the activity's track-info fields. Title
 * and description come from the item; artist, album and year come from the metadata, or are empty
 * when none arrived. Progress dialog 3 is then replaced by info dialog 2 and the event is logged.
 */
package com.mivorio.dev712412.app984435;

final class Audio543600TrackInfoMetadataCallback implements MetadataCallback {
	final Audio543600 audio;
	final AudioItem item;
	
	Audio543600TrackInfoMetadataCallback(Audio543600 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Stream figures never apply to this path, so that section is always cleared and stays
		// hidden.
		audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // Ready is set only after every field is filled, and only then is dialog 2 shown.
        audio.trackInfoReady = true;
        audio.pendingItem = null;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
