/*
 * Fallback for an Audio543560 track whose metadata couldn't be read. It closes dialog 3, clears
 * the owner's fetch handle, fills the track-info fields from the item alone and shows dialog 2, so
 * the user still gets a result.
 */
package com.mivorio.dev712412.app984435;

final class Audio543560TrackInfoFallbackRunnable  implements Runnable {
    final AudioItem item;

    Audio543560TrackInfoFallbackRunnable(Audio543560 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    final Audio543560 outer;

    /**
     * Shows only the item's title and description, with the other fields empty. The analytics
     * label marks this fallback path.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        // Unlike the metadata path, the pending item is cleared before the fields are filled.
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Reset so the dialog opens at the top, not at an earlier track's offset.
        outer.trackInfoScrollY = 0;
        outer.trackInfoShowing = true;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
