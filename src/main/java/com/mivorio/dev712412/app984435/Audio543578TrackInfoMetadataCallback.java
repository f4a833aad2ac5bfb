/*
 * Turns media metadata for one item into the track info dialog. The item supplies title and
 * description, the metadata supplies artist, album and year, and the Shoutcast section is always
 * left empty.
 */
package com.mivorio.dev712412.app984435;

final class Audio543578TrackInfoMetadataCallback implements MetadataCallback {
    final Audio543578 audio;
    final AudioItem item;

    Audio543578TrackInfoMetadataCallback(Audio543578 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is removed and the finished lookup dropped before dialog 2 is shown.
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog. The three metadata fields are blanked, so no
        // values from an earlier track stay in the shared fields.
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
        audio.trackInfoScrollY = 0;
        // Set after the fields are filled, before the pending item is cleared and showDialog(2).
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
