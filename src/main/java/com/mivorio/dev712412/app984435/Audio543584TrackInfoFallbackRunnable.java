/*
 * Builds the track-info screen for Audio543584 from an AudioItem alone. It closes dialog 3, clears
 * trackInfoTask and pendingItem, sets the title and description from the item, and empties the
 * other text fields. It then sets showingTrackInfo, opens dialog 2 and logs the fallback event.
 */
package com.mivorio.dev712412.app984435;

final class Audio543584TrackInfoFallbackRunnable implements Runnable {
    final Audio543584 owner;
    final AudioItem item;

    Audio543584TrackInfoFallbackRunnable(final Audio543584 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same screen as the metadata path, but artist, album and year are always blank.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        // Here the pending item is cleared before the fields are filled, the reverse of the
        // metadata callback.
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll is reset so the dialog does not keep an offset from an earlier track.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        // The "Error (AssetFileDescriptor)" label is the only difference in the logged event from
        // the metadata callback.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
