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
		// genre empty, and the comment is always cleared.
		owner.removeDialog(3);
		Audio543563.clearTrackInfoFields(owner);
		owner.trackTitle = item.title;
		if (metadata != null) {
			owner.trackArtist = metadata.artist;
			owner.trackAlbum = metadata.album;
			owner.trackGenre = metadata.genre;
		}
		else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
		}
		owner.trackComment = "";
		owner.trackDescription = item.description;
		Audio543563.updateTrackView(owner);
		// Set after updateTrackView but before prepareTrackInfo.
		owner.trackInfoAvailable = true;
		Audio543563.prepareTrackInfo(owner);
		owner.showDialog(2);
		Analytics.trackEvent(
			"Audio",
			"Show Track Info",
			"MediaMetadata");
	}
}
