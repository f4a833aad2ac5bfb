/*
 * Runnable for one item of Audio543610 that ends a failed lookup. It closes dialog 3, clears
 * trackInfoTask and pendingTrackInfoItem, resets the info fields from the item, opens dialog 2 and
 * logs an AssetFileDescriptor error event.
 */
package com.mivorio.dev712412.app984435;

/**
 * Fallback used when metadata can't be read, as the analytics label shows. It shows dialog 2 with
 * only the item's title and description; all other fields are empty.
 */
final class Audio543610TrackInfoFallbackRunnable implements Runnable {

    final com.mivorio.dev712412.app984435.Audio543610 owner;
    final com.mivorio.dev712412.app984435.AudioItem item;

    Audio543610TrackInfoFallbackRunnable(com.mivorio.dev712412.app984435.Audio543610 owner, com.mivorio.dev712412.app984435.AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Both lookup references go before the dialog opens, so the owner sees no lookup in
        // progress.
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Reset with the text fields, so no earlier scroll offset carries over.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
