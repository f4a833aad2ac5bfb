/*
 * Error path of a track-info lookup on Audio543623: it removes dialog 3, clears trackInfoTaskRef
 * and pendingTrackInfoItem, fills the track-info fields with the item's title and description and
 * blanks for the rest, then opens dialog 2.
 */
package com.mivorio.dev712412.app984435;

/**
 * Fallback used when the track's file descriptor fails: only title and description are shown, and
 * the other fields are blanked.
 */
final class Audio543623TrackInfoErrorRunnable implements Runnable {
    final Audio543623 audio;
    final AudioItem item;

    Audio543623TrackInfoErrorRunnable(final Audio543623 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTaskRef = null;
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // Raised before showDialog(2), so the flag is already set when dialog 2 is built.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        // This label keeps this path apart from the MediaMetadata path in analytics.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
