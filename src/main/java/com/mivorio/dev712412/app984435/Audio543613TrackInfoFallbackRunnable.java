/*
 * Shows the track-info dialog for an item when no metadata could be read. It clears the lookup
 * task and pending item on an Audio543613 screen, fills the title and description from the item
 * and blanks every other section. It then swaps dialog 3 for dialog 2 and logs the event.
 */
package com.mivorio.dev712412.app984435;

final class Audio543613TrackInfoFallbackRunnable implements Runnable {

    Audio543613TrackInfoFallbackRunnable(final Audio543613 audio,
            final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    final Audio543613 audio;
    final AudioItem item;

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        audio.trackInfoScrollY = 0;
        audio.trackInfoReady = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}
