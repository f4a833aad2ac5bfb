/*
 * Fills the owner's track-info fields from the stored item alone and opens dialog 2 in place of a
 * metadata result. Dialog 3 is removed and the pending task and item are released first, so
 * nothing still points at the failed lookup.
 */
package com.mivorio.dev712412.app984435;

final class Audio543598TrackInfoFallbackRunnable implements Runnable {
    final Audio543598 owner;
    final AudioItem item;

    Audio543598TrackInfoFallbackRunnable(Audio543598 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // This is the fallback without metadata. Only title and description come from the item,
        // and every other field is blanked.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Zero starts the info text at its top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
