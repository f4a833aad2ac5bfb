/*
 * Runnable for one item of Audio543611 that closes dialog 3 and clears trackInfoTask and
 * pendingTrackInfoItem. It fills the info fields from the item alone, with artist, album, year and
 * stream info blank, resets the scroll offset and opens dialog 2.
 */
package com.mivorio.dev712412.app984435;

final class Audio543611TrackInfoFallbackRunnable implements Runnable {

    final Audio543611 outer;
    final AudioItem item;

    Audio543611TrackInfoFallbackRunnable(final Audio543611 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Shows the same track info dialog with only title and description, blanking the other fields;
     * the analytics label marks this as the error case.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);

        // Both lookup references are cleared before the dialog opens, so the owner sees no lookup
        // in progress.
        outer.trackInfoTask = null;
        outer.pendingTrackInfoItem = null;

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
