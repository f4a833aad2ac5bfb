/*
 * Receives the metadata read for one item and fills its Audio543562 owner's track info fields from
 * the item and the metadata. First it closes progress dialog 3 and drops the running task.
 * Afterwards it clears the pending item, opens dialog 2 and logs the MediaMetadata event.
 */
package com.mivorio.dev712412.app984435;

final class Audio543562TrackMetadataCallback implements MetadataCallback {
	final Audio543562 audio;
	final AudioItem item;

	Audio543562TrackMetadataCallback(Audio543562 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.trackInfoTitle = item.title;
		// Null metadata still opens dialog 2, with empty artist, album and year. Title and
		// description always come from the item.
		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Each new track opens its text at the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.trackInfoItem = null;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
