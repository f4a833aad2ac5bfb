/*
 * Ends a track info request on an Audio543596 screen when no metadata is available. It closes
 * dialog 3, clears the screen's task and pending item, fills the info fields from the item alone
 * and then opens dialog 2, so one dialog serves both the fetched and the missing case.
 */
package com.mivorio.dev712412.app984435;

/**
 * This shows the track info dialog with only the title and description, clearing the artist,
 * album, year and shoutcast fields.
 */
final class Audio543596TrackInfoFallbackRunnable implements Runnable {

    final Audio543596 audio;
    final AudioItem item;
	
	Audio543596TrackInfoFallbackRunnable(Audio543596 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        
        // close previous dialog
        audio.removeDialog(3);
        
        audio.infoTask = null;
        
		audio.pendingItem = null;

		// set trackinfo
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Zero starts the new dialog at the top instead of at an offset kept from an earlier
        // showing.
        audio.trackInfoScrollY = 0;
        
        // show trackinfo
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        // The label separates this path from the MediaMetadata one in the tracked events.
        Analytics.trackEvent("Audio", 
                "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
