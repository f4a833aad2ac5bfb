/*
 * Posted as a fallback for Audio543585 when a track's metadata cannot be read. It resets the
 * owner's track-info fields from the item alone, drops the lookup task and the pending item, opens
 * dialog 2 and logs one analytics event.
 */
package com.mivorio.dev712412.app984435;

/**
 * Fallback display when metadata cannot be read: only the item's own title and description are
 * shown.
 */
final class Audio543585TrackInfoErrorRunnable implements Runnable
{

    final Audio543585 owner;
    final AudioItem item;

    Audio543585TrackInfoErrorRunnable(Audio543585 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before dialog 2 is shown, matching the metadata path.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // Reset so the dialog opens at the top rather than at the offset left by an earlier track.
        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio",
                "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}
