package com.mivorio.dev712412.app984435;

/**
 * Shows track info with only the title and description after the AssetFileDescriptor path fails.
 */
final class Audio543589$18 implements Runnable {
    Audio543589$18(Audio543589 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    final Audio543589 outer;
    final AudioItem item;

    @Override // java.lang.Runnable
    public final void run() {
        outer.removeDialog(3);
        Audio543589.resetTrackInfo(outer);
        // Here the dialog is prepared before the fields are set; the metadata path prepares it
        // after binding.
        Audio543589.prepareTrackInfoDialog(outer);
        outer.trackInfoTitle = this.item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        Audio543589.bindTrackInfo(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
