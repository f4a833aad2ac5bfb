package com.mivorio.dev712412.app984435;

/**
 * Replaces dialog 3 with dialog 2, filled from the metadata. Null metadata leaves title, artist
 * and album empty, and the comment is always empty.
 */
final class TrackInfoMetadataListener implements MetadataCallback {
	final Audio543579 activity;
	final AudioItem item;

	TrackInfoMetadataListener(Audio543579 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		this.activity.removeDialog(3);
		Audio543579.resetTrackInfo(this.activity);
		this.activity.trackName = this.item.title;
		if (metadata != null) {
			this.activity.trackTitle = metadata.title;
			this.activity.trackArtist = metadata.artist;
			this.activity.trackAlbum = metadata.album;
		} else {
			this.activity.trackTitle = "";
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
		}
		this.activity.trackComment = "";
		this.activity.trackPath = this.item.description;
		Audio543579.refreshTrackInfo(this.activity);
		// Set only after the fields are refreshed and before the dialog is shown.
		this.activity.trackInfoReady = true;
		Audio543579.prepareTrackInfoDialog(this.activity);
		this.activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
