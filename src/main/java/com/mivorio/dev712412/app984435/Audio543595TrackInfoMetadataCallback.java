/*
 * Receives a metadata read for one AudioItem and writes it into the Audio543595 screen's shared
 * track-info fields. Progress dialog 3 is closed first and info dialog 2 is opened last.
 */
package com.mivorio.dev712412.app984435;

/**
 * Shows track info from media metadata. The analytics label separates this path from the fallback.
 */
final class Audio543595TrackInfoMetadataCallback implements MetadataCallback {
    final Audio543595 outer;
    final AudioItem item;

    Audio543595TrackInfoMetadataCallback(final Audio543595 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        outer.removeDialog(3);
        // The lookup has finished, so there is no task left to cancel.
        outer.infoTask = null;
        outer.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year as empty strings rather than null.
        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The stream-info text is always emptied, since a metadata read never supplies it and an
        // earlier stream's text would otherwise remain.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // pendingItem is cleared only after all fields are written, just before the dialog opens.
        outer.pendingItem = null;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
