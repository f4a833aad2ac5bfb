/*
 * Runs the failure path of an Audio543595 track-info request: progress dialog 3 is swapped for
 * info dialog 2, and an analytics event names the error.
 */
package com.mivorio.dev712412.app984435;

/**
 * Used when track info cannot be read. Only title and description are filled, and the other fields
 * are set to empty strings.
 */
final class Audio543595TrackInfoFallbackRunnable implements Runnable {
    final Audio543595 outer;
    final AudioItem item;

    Audio543595TrackInfoFallbackRunnable(final Audio543595 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // The task and the pending item are cleared before any field is filled, so the screen no
        // longer records a lookup in progress.
        outer.infoTask = null;
        outer.pendingItem = null;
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
