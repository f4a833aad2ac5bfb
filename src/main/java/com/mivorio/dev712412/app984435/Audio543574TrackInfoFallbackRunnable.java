/*
 * Runnable that, when run, closes wait dialog 3 on Audio543574, releases the lookup task and
 * pending item, rebuilds the track info fields from the AudioItem alone and opens dialog 2. Only
 * the item's title and description survive, and the scroll offset starts at 0.
 */
package com.mivorio.dev712412.app984435;

/**
 * Fallback when track info could not be read: shows dialog 2 with only title and description,
 * clearing the other fields so nothing from an earlier track remains.
 */
final class Audio543574TrackInfoFallbackRunnable
        implements Runnable {
    final Audio543574 audio;

    final AudioItem item;

    Audio543574TrackInfoFallbackRunnable(Audio543574 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // dismiss the "wait for track info" dialog
        audio.removeDialog(3);

        // Dropping both references means the activity no longer holds the failed lookup.
        audio.trackInfoTask = null;
        audio.pendingItem = null;

        // clear the track info
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;

        // show the track info dialog
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
