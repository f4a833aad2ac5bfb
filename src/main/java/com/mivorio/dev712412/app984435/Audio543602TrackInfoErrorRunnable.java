/*
 * Runnable that removes dialog 3 and shows dialog 2 on Audio543602 for an item without metadata.
 * It calls clearTrackInfoTask, clearGettingTrackInfo and resetTrackInfoScroll instead of writing
 * those fields directly. It then logs the same analytics label as the other error paths.
 */
package com.mivorio.dev712412.app984435;

final class Audio543602TrackInfoErrorRunnable implements Runnable {
    final Audio543602 audio;
    final AudioItem item;

    Audio543602TrackInfoErrorRunnable(Audio543602 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Shows only title and description, blanking the other fields so nothing from a previous
        // track remains.
        audio.removeDialog(3);
        audio.clearTrackInfoTask();
        audio.clearGettingTrackInfo();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
