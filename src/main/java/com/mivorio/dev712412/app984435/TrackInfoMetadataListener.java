package com.mivorio.dev712412.app984435;

/**
 * Replaces dialog 3 with dialog 2, filled from the metadata. Null metadata leaves artist, album
 * and year empty, and the Shoutcast section is always empty.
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
		this.activity.trackInfoTask = null;
		this.activity.trackTitle = this.item.title;
		if (metadata != null) {
			this.activity.trackArtist = metadata.artist;
			this.activity.trackAlbum = metadata.album;
			this.activity.trackYear = metadata.year;
		} else {
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
			this.activity.trackYear = "";
		}
		this.activity.trackShoutcast = "";
		this.activity.trackDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		// Set only after the fields are refreshed and before the dialog is shown.
		this.activity.trackInfoReady = true;
		this.activity.pendingItem = null;
		this.activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
