package com.mivorio.dev712412.app984435;

final class Audio543608TrackInfoMetadataCallback
			implements MetadataCallback {

	final AudioItem item;
	final Audio543608 this$0;

	Audio543608TrackInfoMetadataCallback(Audio543608 audio543608, AudioItem audio) {
		this$0 = audio543608;
		item = audio;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Dialog 3 is removed before dialog 2 is shown, so the two are never open together.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoTitle = item.title;
		// With no metadata, artist, album and year become empty strings instead of keeping values
		// from an earlier track.
		if (metadata != null) {
			this$0.trackInfoArtist = metadata.artist;
			this$0.trackInfoAlbum = metadata.album;
			this$0.trackInfoYear = metadata.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		// Cleared once the fields are filled, before the dialog is shown.
		this$0.pendingTrackInfoItem = null;
		this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
