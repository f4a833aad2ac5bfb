/*
 * Builds Audio543559's track-info state from the item alone when its metadata can't be read.
 * Dialog 3 goes, the owner's task and pending item are dropped, title and description come from
 * the item, and dialog 2 is shown.
 */
package com.mivorio.dev712412.app984435;

/**
 * Fallback when metadata could not be read. It shows only the item's title and description.
 */
final class Audio543559TrackInfoFallbackRunnable implements Runnable
{
    final Audio543559 owner;
    final AudioItem item;

    Audio543559TrackInfoFallbackRunnable(Audio543559 owner, AudioItem audioItem)
    {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.pendingTrackItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // Blanked so values from a previous track do not remain.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Reset so the dialog opens at the top, not at an earlier track's offset.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        // Shown only after every field is set.
        this.owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
