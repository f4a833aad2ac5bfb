/*
 * Handles the case where an item's asset cannot be opened on an Audio543589 screen. It closes
 * dialog 3 and drops the lookup task and pending item. It fills the track info fields from the
 * item alone, with artist, album, year and Shoutcast blanked so an earlier track's values do not
 * remain. It then shows dialog 2 and logs the AssetFileDescriptor error event.
 */
package com.mivorio.dev712412.app984435;

/**
 * Shows track info with only the title and description after the AssetFileDescriptor path fails.
 */
final class Audio543589TrackInfoFallbackRunnable implements Runnable {
    Audio543589TrackInfoFallbackRunnable(Audio543589 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    final Audio543589 outer;
    final AudioItem item;

    @Override // java.lang.Runnable
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        // Here the pending item is cleared before the fields are set; the metadata path clears it
        // after them.
        outer.trackInfoItem = null;
        outer.trackInfoTitle = this.item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        // A zero offset makes the dialog open at its top instead of at the previous track's scroll
        // position.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // Every field and the showing flag are assigned before this call, so the dialog is shown
        // with this item's values only.
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
