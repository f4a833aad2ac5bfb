/*
 * Metadata callback for one item of Audio543606. When a lookup finishes, it drops dialog 3 and
 * clears trackInfoTask, then copies the item's title and description and any artist, album and
 * year into the owner. It then clears pendingItem and opens dialog 2 at scroll offset 0.
 */
package com.mivorio.dev712412.app984435;

final class Audio543606TrackInfoMetadataCallback implements MetadataCallback {

	final Audio543606 audio;

	final AudioItem item;

	Audio543606TrackInfoMetadataCallback(Audio543606 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.infoTitle = item.title;
		// A null result still opens the info dialog. Artist, album and year are blanked so values
		// from the previous track do not show.
		if (metadata != null) {
			audio.infoArtist = metadata.artist;
			audio.infoAlbum = metadata.album;
			audio.infoYear = metadata.year;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		// Stream info is always blanked on this path, so text from an earlier stream lookup does
		// not show.
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingItem = null;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
