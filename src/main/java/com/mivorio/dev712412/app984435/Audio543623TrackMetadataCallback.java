package com.mivorio.dev712412.app984435;

/**
 * Fills the activity's track-info fields from the retrieved metadata, then shows dialog 2 in place
 * of dialog 3.
 */
final class Audio543623TrackMetadataCallback implements MetadataCallback {
    final Audio543623 audio;
    final AudioItem item;

    Audio543623TrackMetadataCallback(final Audio543623 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        audio.removeDialog(3);
        Audio543623.dismissTrackInfoLoading(audio);
        audio.trackInfoTitle = item.title;
        if (trackMetadata != null) {
            audio.trackInfoArtist = trackMetadata.artist;
            audio.trackInfoAlbum = trackMetadata.album;
            audio.trackInfoYear = trackMetadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The fields are refreshed before the dialog is shown so it opens with this track's
        // values.
        Audio543623.refreshTrackInfo(audio);
        audio.showingTrackInfo = true;
        Audio543623.prepareTrackInfoDialog(audio);
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
