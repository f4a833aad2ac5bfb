/*
 * Turns a metadata read for one item into its Audio543561 owner's track info dialog. It closes
 * progress dialog 3, clears the running task, fills the owner's track fields from the item and the
 * metadata, and clears the pending item. It then opens dialog 2 and logs the MediaMetadata event.
 */
package com.mivorio.dev712412.app984435;

final class Audio543561TrackInfoMetadataCallback implements MetadataCallback {
private final Audio543561 audio;
private final AudioItem item;

Audio543561TrackInfoMetadataCallback(Audio543561 audio, AudioItem item) {
	this.audio = audio;
	this.item = item;
}

@Override
public final void onMetadata(TrackMetadata metadata) {
	audio.removeDialog(3);
	audio.trackInfoTask = null;
	// Title and description always come from the item, not from the metadata.
	audio.trackTitle = item.title;
	// Missing metadata blanks artist, album and year so values from a previous track are not
	// shown.
	if (metadata != null) {
		audio.trackArtist = metadata.artist;
		audio.trackAlbum = metadata.album;
		audio.trackYear = metadata.year;
	}
	else {
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
	}
	// This path never fills the Shoutcast section.
	audio.trackShoutcast = "";
	audio.trackDescription = item.description;
	audio.trackInfoScrollY = 0;
	audio.trackInfoShowing = true;
	audio.pendingItem = null;
	audio.showDialog(2);
	Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
}
}
