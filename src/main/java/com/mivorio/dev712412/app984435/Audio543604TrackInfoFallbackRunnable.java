/*
 * Runnable that shows the track info dialog for one item when its metadata cannot be read, so no
 * artist, album, year or stream details appear. It removes and shows dialogs and writes the
 * owner's track info fields directly, so it must run on the activity's UI thread.
 */
package com.mivorio.dev712412.app984435;

final class Audio543604TrackInfoFallbackRunnable implements Runnable {
    final AudioItem item;
    final Audio543604 owner;
    Audio543604TrackInfoFallbackRunnable(final Audio543604 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    /**
     * Shows the same dialog 2 with only title and description. The analytics label keeps this case
     * apart from the metadata one.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Task and pending item are dropped first, which ends the lookup before the dialog opens.
        this.owner.trackInfoTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
