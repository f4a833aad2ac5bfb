/*
 * A Runnable that fills the owner's track info from the item's title and description only, leaving
 * the other fields empty. It then shows dialog 2 and logs an analytics event labelled as an
 * AssetFileDescriptor error.
 */
package com.mivorio.dev712412.app984435;

final class AudioErrorFallback implements Runnable {
    final Audio543573 owner;
    final AudioItem item;

    AudioErrorFallback(Audio543573 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Clearing task and pendingItem leaves the owner with no lookup outstanding for this item.
        owner.task = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.infoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
