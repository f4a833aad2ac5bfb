/*
 * Ends a metadata lookup for one AudioItem on Audio543623: the item gives title and description,
 * the metadata gives artist, album and year, and trackInfoTaskRef and pendingTrackInfoItem are
 * cleared around the filling of the shared fields.
 */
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
        audio.trackInfoTaskRef = null;
        audio.trackInfoTitle = item.title;
        // Null metadata gives empty strings, never null, for artist, album and year.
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
        // The dialog opens scrolled to the top with this track's values.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // Cleared only after every field holds this item's values, just before dialog 2 is shown.
        audio.pendingTrackInfoItem = null;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
