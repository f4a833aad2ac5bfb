/*
 * Callback for one item's metadata lookup on Audio543608. When onMetadata runs, it swaps dialog 3
 * for dialog 2. Title and description come from the item, artist, album and year from the
 * metadata, and a MediaMetadata analytics event follows.
 */
package com.mivorio.dev712412.app984435;

final class Audio543608TrackInfoMetadataCallback
			implements MetadataCallback {

	final AudioItem item;
	final Audio543608 owner;

	Audio543608TrackInfoMetadataCallback(Audio543608 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Dialog 3 is removed before dialog 2 is shown, so the two are never open together.
		owner.removeDialog(3);
		// Cleared at once, since the lookup that calls back here has finished.
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// With no metadata, artist, album and year become empty strings instead of keeping values
		// from an earlier track.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// This path has no stream info, so the field is blanked instead of keeping an earlier
		// stream's text.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// Cleared once the fields are filled, before the dialog is shown.
		owner.pendingTrackInfoItem = null;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
