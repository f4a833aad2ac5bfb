/*
 * Receives the metadata result for one AudioItem and copies it into the owner's track fields,
 * together with the item's own title and description. It then closes progress dialog 3 and opens
 * info dialog 2, so the second dialog is filled from these fields.
 */
package com.mivorio.dev712412.app984435;

final class Audio543563TrackInfoCallback implements MetadataCallback {
	final Audio543563 owner;
	final AudioItem item;

	Audio543563TrackInfoCallback(final Audio543563 audio, final AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Dialog 3 is removed before dialog 2 is shown. Null metadata leaves artist, album and
		// year empty, and the Shoutcast section is always cleared.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackTitle = item.title;
		if (metadata != null) {
			owner.trackArtist = metadata.artist;
			owner.trackAlbum = metadata.album;
			owner.trackYear = metadata.year;
		}
		else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		// A fresh lookup always opens the description at the top, so no scroll offset is carried
		// over from an earlier track.
		owner.trackInfoScrollY = 0;
		// Set after the scroll reset but before the pending item is cleared.
		owner.trackInfoAvailable = true;
		owner.pendingItem = null;
		owner.showDialog(2);
		Analytics.trackEvent(
			"Audio",
			"Show Track Info",
			"MediaMetadata");
	}
}
