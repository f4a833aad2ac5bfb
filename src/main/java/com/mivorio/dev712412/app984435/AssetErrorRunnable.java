/*
 * Handles a track whose asset file could not be read: it fills the owner's track-info fields from
 * the track's title and description alone, replaces dialog 3 with dialog 2 and logs an analytics
 * event.
 */
package com.mivorio.dev712412.app984435;

final class AssetErrorRunnable implements Runnable
{
    final Audio543576 owner;
    final AudioItem track;

    AssetErrorRunnable(Audio543576 audio, AudioItem item) {
        this.owner = audio;
        this.track = item;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.track.title;
        // Empty strings, not nulls, overwrite whatever an earlier track left in these fields.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.track.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.trackInfoShown = true;
        this.owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
