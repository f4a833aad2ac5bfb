/*
 * Completes a metadata lookup for one item on an Audio543589 screen. It closes dialog 3 and drops
 * the finished task. Title and description come from the item, while artist, album and year come
 * from the metadata. It then marks the info as showing, clears the pending item, opens dialog 2
 * and logs a MediaMetadata analytics event.
 */
package com.mivorio.dev712412.app984435;

/**
 * Fills the track info fields from metadata for one item and shows the dialog.
 */
final class Audio543589TrackInfoMetadataCallback implements MetadataCallback {
    Audio543589TrackInfoMetadataCallback(Audio543589 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    final Audio543589 outer;
    final AudioItem item;

    @Override // com.mivorio.dev712412.app984435.MetadataCallback#onMetadata(com.mivorio.dev712412.app984435.TrackMetadata)
    public final void onMetadata(TrackMetadata metadata) {
        outer.removeDialog(3);
        // The lookup has finished, so there is no task left to cancel.
        outer.trackInfoTask = null;
        // The title always comes from the item, never from the metadata, so it matches the row the
        // user picked.
        outer.trackInfoTitle = this.item.title;
        // Null metadata blanks the artist, album and year rather than keeping earlier values.
        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // A metadata lookup never supplies Shoutcast text, so that field is emptied to hide
        // anything left from a stream lookup.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        outer.trackInfoScrollY = 0;
        // The flag is set before the dialog is shown.
        outer.showingTrackInfo = true;
        outer.trackInfoItem = null;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
