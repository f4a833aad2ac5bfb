/*
 * Runs when a track's metadata can't be read. It closes progress dialog 3, clears infoTask and
 * pendingItem so the lookup counts as finished, fills the track info fields from the item alone
 * and then opens dialog 2.
 */
package com.mivorio.dev712412.app984435;

final class Audio543578TrackInfoFallbackRunnable implements Runnable {
    final Audio543578 audio;
    final AudioItem item;

    Audio543578TrackInfoFallbackRunnable(Audio543578 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback without metadata: only title and description come from the item, and the other
        // fields are blanked.
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // Marked ready only after the views are filled.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
