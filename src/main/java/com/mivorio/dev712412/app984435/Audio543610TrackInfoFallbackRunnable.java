package com.mivorio.dev712412.app984435;

/**
 * Fallback used when metadata can't be read, as the analytics label shows. It shows dialog 2 with
 * only the item's title and description; all other fields are empty.
 */
final class Audio543610TrackInfoFallbackRunnable implements Runnable {

    final com.mivorio.dev712412.app984435.Audio543610 this$0;
    final com.mivorio.dev712412.app984435.AudioItem item;

    Audio543610TrackInfoFallbackRunnable(com.mivorio.dev712412.app984435.Audio543610 audio543610, com.mivorio.dev712412.app984435.AudioItem audioitem) {
        this$0 = audio543610;
        item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackInfoItem = null;
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
