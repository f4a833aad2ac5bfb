/*
 * Callback that, once metadata for one AudioItem arrives, fills an Audio543602's track-info fields
 * and swaps its dialogs.
 */
package com.mivorio.dev712412.app984435;

final class TrackInfoLoadedCallback implements MetadataCallback {
    final Audio543602 audio;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio543602 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        audio.removeDialog(3);
        audio.clearTrackInfoTask();
        // Title and description always come from the item, while artist, album and year come from
        // the metadata.
        audio.trackInfoTitle = item.title;
        // Null metadata shows empty artist, album and year rather than values left from a
        // previous track.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared, since metadata of this kind never fills it.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.clearGettingTrackInfo();
        audio.showDialog(2);
        // The event is logged after the dialog is shown, whether or not metadata was present.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
