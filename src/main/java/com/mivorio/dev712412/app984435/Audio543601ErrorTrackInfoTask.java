/*
 * Run as a Runnable, it resets the outer activity's track-info state from the item alone and then
 * swaps dialog 3 for dialog 2. Every field is assigned before showDialog is called, and the empty
 * strings for artist, album, year and Shoutcast overwrite whatever an earlier track left there.
 */
package com.mivorio.dev712412.app984435;

/**
 * Fallback that opens the same info dialog as Audio543601TrackMetadataCallback, with only title and description
 * filled in. The pending item is cleared here before the fields are set.
 */
final class Audio543601ErrorTrackInfoTask implements Runnable {
    final Audio543601 outer;
    final AudioItem item;
    Audio543601ErrorTrackInfoTask(Audio543601 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        // Set before showDialog, so the flag already reads true when dialog 2 is shown.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
