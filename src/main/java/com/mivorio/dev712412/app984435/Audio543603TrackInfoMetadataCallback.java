/*
 * Callback for a metadata read started for one AudioItem. When the read finishes, it copies
 * artist, album and year from the metadata, or blanks them when none was read. It takes title and
 * description from the bound item, resets the scroll, and clears the task and the pending item. It
 * then swaps dialog 3 for dialog 2 and logs a MediaMetadata event.
 */
package com.mivorio.dev712412.app984435;

/**
 * Shows the track info with the metadata that was read, if any.
 */
final class Audio543603TrackInfoMetadataCallback implements MetadataCallback {

    /**
     * Reference to the containing instance.
     */
    final Audio543603 outer;

    /**
     * Access to an otherwise inaccessible local variable.
     */
    final AudioItem item;

    /**
     * Constructor.
     * @param outer enclosing instance
     * @param item local variable accessor
     */
    Audio543603TrackInfoMetadataCallback(final Audio543603 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /* (non-Javadoc)
     * @see com.mivorio.dev712412.app984435.MetadataCallback#onMetadata(com.mivorio.dev712412.app984435.TrackMetadata)
     */
    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        // The finished task is cleared first, and null metadata gives empty strings, so nothing
        // from an earlier track remains.
        outer.trackInfoTask = null;
        // Title and description always come from the item, never from the metadata.
        outer.trackInfoTitle = item.title;

        if (trackMetadata != null) {
            // Metadata fields are copied as they are, so a null artist, album or year inside
            // non-null metadata stays null here; onPrepareDialog-style null checks on the reading
            // side must cope with that.
            outer.trackInfoArtist = trackMetadata.artist;
            outer.trackInfoAlbum = trackMetadata.album;
            outer.trackInfoYear = trackMetadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        // Left empty on this path.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // A new result always starts the description at the top, whatever offset a previous track
        // left.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingTrackInfoItem = null;
        outer.showDialog(2);
        // The MediaMetadata label keeps this path apart in analytics from the fallback runnable,
        // which logs an error label.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

}
