/*
 * Runnable that fills Audio543603's track-info fields from the item alone and replaces dialog 3
 * with dialog 2. It clears both the task reference and the pending item before any field is
 * written and resets the scroll offset to the top. It sets showingTrackInfo before showDialog, so
 * the flag is already true when the dialog appears. The analytics label is the same one the other
 * fallback runnables log.
 */
package com.mivorio.dev712412.app984435;

/**
 * Shows the track info without metadata.
 */
final class Audio543603TrackInfoFallbackRunnable implements Runnable {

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
    Audio543603TrackInfoFallbackRunnable(final Audio543603 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        // Removed first, so the progress dialog is gone before dialog 2 is shown at the end.
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        // Here the pending item is cleared before the fields are filled, unlike the metadata
        // callback.
        outer.pendingTrackInfoItem = null;
        // With no metadata, only title and description are set, from the item, and the rest are
        // empty.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
