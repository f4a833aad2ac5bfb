package com.mivorio.dev712412.app984435;

final class Audio543556$17 implements MetadataCallback {
    final Audio543556 audio;
	final AudioItem item;

    Audio543556$17(Audio543556 audio, AudioItem item) {
        this.audio = audio;
		this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Closes dialog 3 before track info dialog 2 is shown.
        audio.removeDialog(3);
        Audio543556.access$4900(audio);
        audio.trackInfoTitle = item.title;
        // Null metadata gives empty artist, album and genre; title and description always come
        // from the item.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoGenre = metadata.genre;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoGenre = "";
        }
        audio.trackInfoComment = "";
        audio.trackInfoDescription = item.description;
        Audio543556.access$4700(audio);
        // Set before showDialog(2) so the dialog sees ready data.
        audio.trackInfoReady = true;
        Audio543556.access$5100(audio);
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
