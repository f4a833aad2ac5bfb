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

		// Earlier info is cleared first. With null metadata, artist, album and year become empty
		// rather than keeping old values.
		owner.clearTrackInfo();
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
		owner.trackInfoDescription = item.description;

		owner.updateTrackInfoViews();
		// showingTrackInfo is set before refreshTrackInfoState runs.
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoState();
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
