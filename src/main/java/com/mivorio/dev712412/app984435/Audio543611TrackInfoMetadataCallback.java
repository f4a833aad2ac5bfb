/*
 * Callback that ends a metadata lookup for one item of Audio543611. onMetadata closes dialog 3,
 * clears trackInfoTask, and copies title and description from the item and artist, album and year
 * from the metadata. It then blanks the stream info, resets the scroll offset, clears
 * pendingTrackInfoItem, opens dialog 2 and logs a MediaMetadata analytics event.
 */
package com.mivorio.dev712412.app984435;

final class Audio543611TrackInfoMetadataCallback implements MetadataCallback {

    final Audio543611 outer;
    final AudioItem item;

    Audio543611TrackInfoMetadataCallback(final Audio543611 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Fills the track info fields and shows dialog 2 after removing dialog 3. Null metadata sets
     * artist, album and year to empty, so values from an earlier track are not shown.
     */
    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        outer.removeDialog(3);

        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // This path has no stream info, so any earlier value is blanked.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingTrackInfoItem = null;
        outer.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

}
