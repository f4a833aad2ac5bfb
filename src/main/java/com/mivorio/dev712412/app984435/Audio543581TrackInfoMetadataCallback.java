/*
 * Writes a metadata lookup result for one AudioItem into the shared track-info fields of
 * Audio543581. It takes artist, album and year from the metadata when present, and title and
 * description from the item. Then it opens dialog 2 and logs the "MediaMetadata" event.
 */
package com.mivorio.dev712412.app984435;

final class Audio543581TrackInfoMetadataCallback implements MetadataCallback {
	final Audio543581 audio;
	final AudioItem item;
	Audio543581TrackInfoMetadataCallback(Audio543581 audio, AudioItem item) {
		this.audio = audio; this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Dialog 3 is dismissed before dialog 2 is shown. When no metadata came back, artist,
		// album and year become empty strings. The Shoutcast field is always cleared.
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		if (metadata != null) {
			// A non-null metadata is trusted field by field, so a null member is stored as null.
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
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		// pendingItem is cleared only after showingTrackInfo is set, just before showDialog. The
		// fallback runnable clears it earlier, before any field is written.
		audio.pendingItem = null;
		audio.showDialog(2);

		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");

	}
}
