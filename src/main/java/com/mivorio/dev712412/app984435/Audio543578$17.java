package com.mivorio.dev712412.app984435;

final class Audio543578$17 implements MetadataCallback {
    final Audio543578 audio;
    final AudioItem item;

    Audio543578$17(Audio543578 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is removed and progress dismissed before dialog 2 is shown.
        audio.removeDialog(3);
        Audio543578.dismissProgress(audio);
        audio.trackInfoTitle = item.title;
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio543578.updateTrackInfoViews(audio);
        // Set after the views are filled, before refreshTrackInfo and showDialog(2).
        audio.showingTrackInfo = true;
        Audio543578.refreshTrackInfo(audio);
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
