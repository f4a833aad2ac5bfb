/*
 * Runnable run on an Audio543620 activity after a track's metadata could not be opened. It clears
 * the pending lookup, resets the track-info fields to the captured item's title and description,
 * and replaces progress dialog 3 with info dialog 2.
 */
package com.mivorio.dev712412.app984435;

final class Audio543620TrackInfoFallbackRunnable implements Runnable {
    final Audio543620 audio;
    final AudioItem item;

    Audio543620TrackInfoFallbackRunnable(Audio543620 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Used when the metadata cannot be read: only the item's title and description are shown,
        // all other fields are blank, and the failure source is logged to analytics.
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        this.audio.pendingTrackItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // 0 makes the dialog open scrolled to the top of its text.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
