package com.mivorio.dev712412.app984435;

final class Audio543601TrackMetadataCallback implements MetadataCallback {
	final Audio543601 outer;
    
    final AudioItem item;
    Audio543601TrackMetadataCallback(Audio543601 audio, AudioItem item) {
		outer = audio;
        this.item = item;
	}
    
    @Override
    public final void onMetadata(final TrackMetadata meta) {
        outer.removeDialog(3);
        Audio543601.access$4900(outer);
        outer.trackInfoTitle = item.title;
        // Null metadata still opens the info dialog, with artist, album and genre blank. The
        // comment field is always cleared.
        if (meta != null) {
            outer.trackInfoArtist = meta.artist;
            outer.trackInfoAlbum = meta.album;
            outer.trackInfoGenre = meta.genre;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoGenre = "";
        }
        outer.trackInfoComment = "";
        outer.trackInfoSource = item.description;
        Audio543601.access$4700(outer);
        outer.showingTrackInfo = true;
        Audio543601.access$5100(outer);
        outer.showDialog(2);
        // The label "MediaMetadata" separates this path from the error path in analytics.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
