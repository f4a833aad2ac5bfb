package com.mivorio.dev712412.app984435;

final class Audio543571TrackInfoMetadataCallback implements MetadataCallback {
	final Audio543571 this$0;
	final AudioItem item;

	Audio543571TrackInfoMetadataCallback(Audio543571 audio543571, AudioItem audioitem) {
		this$0 = audio543571;
		item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata) {
		// Fills the track-info fields from the metadata, blanking artist, album and year when no
		// metadata arrived. The shoutcast field is always cleared before dialog 2 is shown.
		this$0.removeDialog(3);
        this$0.trackInfoTask = null;
		this$0.trackInfoTitle = item.title;
		if (trackmetadata != null) {
			this$0.trackInfoArtist = trackmetadata.artist;
			this$0.trackInfoAlbum = trackmetadata.album;
			this$0.trackInfoYear = trackmetadata.year;
		}
		else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
        this$0.pendingItem = null;
		this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
