/*
 * Turns a metadata read for one AudioItem into the Audio543616 track info dialog. Title and
 * description come from the item and artist, album and year from the metadata. Shoutcast is always
 * blank, the scroll offset returns to 0, and dialog 2 opens before the MediaMetadata label is
 * logged.
 */
package com.mivorio.dev712412.app984435;

final class Audio543616TrackInfoMetadataCallback implements MetadataCallback {
	final Audio543616 owner;
	final AudioItem item;

	Audio543616TrackInfoMetadataCallback(final Audio543616 owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		owner.removeDialog(3);

		// The finished task is forgotten first. With null metadata, artist, album and year become
		// empty rather than keeping old values.
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;

		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		// The description is the item's own, never the metadata's.
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;
		// showingTrackInfo is set before the pending item is cleared.
		owner.showingTrackInfo = true;
		owner.pendingTrackInfoItem = null;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
