package com.mivorio.dev712412.app984435;

final class Audio543613$17 implements MetadataCallback {

    Audio543613$17(final Audio543613 audio,
            final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    final Audio543613 audio;
    final AudioItem item;

    @Override
    public final void onMetadata(final TrackMetadata md) {
        audio.removeDialog(3);
        Audio543613.access$4900(audio);
        audio.trackInfoTitle = this.item.title;
        if (md != null) {
            audio.trackInfoArtist = md.artist;
            audio.trackInfoAlbum = md.album;
            audio.trackInfoGenre = md.genre;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoGenre = "";
        }
        // Notes are always empty on this path.
        audio.trackInfoNotes = "";
        audio.trackInfoDescription = this.item.description;
        Audio543613.access$4700(audio);
        audio.trackInfoReady = true;
        Audio543613.access$5100(audio);
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info",
                "MediaMetadata");
    }
}
