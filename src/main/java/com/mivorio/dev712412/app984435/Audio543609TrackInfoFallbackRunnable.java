/*
 * Runnable for one item of Audio543609 that closes dialog 3 and clears trackInfoTask and
 * pendingTrackItem. It sets the info fields from the item with artist, album, year and stream info
 * blank, and opens dialog 2.
 */
package com.mivorio.dev712412.app984435;

final class Audio543609TrackInfoFallbackRunnable
    implements Runnable
{

    final Audio543609 owner;
    final AudioItem item;
    Audio543609TrackInfoFallbackRunnable(Audio543609 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        // Unlike the metadata callback, the pending item is cleared here before the fields are reset.
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Reset so no scroll offset from an earlier track carries over into dialog 2.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        // The label keeps this path apart from the MediaMetadata one in analytics.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
