/*
 * Runs when a track's metadata can't be read. It clears the pending load, fills the track-info
 * fields from the item's title and description alone, and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev712412.app984435;

/**
 * Fallback when metadata cannot be read: track info holds only the item's title and description,
 * with the other fields empty.
 */
final class Audio543556TrackInfoFallbackRunnable implements Runnable {
    final Audio543556 audio;
	final AudioItem item;

    Audio543556TrackInfoFallbackRunnable(Audio543556 audio, AudioItem item) {
        this.audio = audio;
		this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Both are cleared first, so no load stays pending once the fallback has run.
        audio.trackInfoTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // Set only after every field holds a value, just before dialog 2 opens.
        audio.trackInfoReady = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
