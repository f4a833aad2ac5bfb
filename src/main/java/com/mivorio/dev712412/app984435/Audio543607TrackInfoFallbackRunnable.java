/*
 * Runnable for one item of Audio543607 that ends a lookup without metadata. It closes dialog 3,
 * clears trackInfoLoader and pendingTrackInfoItem, fills the info fields from the item alone and
 * opens dialog 2.
 */
package com.mivorio.dev712412.app984435;

final class Audio543607TrackInfoFallbackRunnable
implements Runnable
{

    final AudioItem item;
    final Audio543607 owner;

    Audio543607TrackInfoFallbackRunnable(Audio543607 owner, AudioItem audioItem)
    {
        this.owner = owner;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Fallback used when metadata cannot be read. Only the item's own title and description
        // are shown, and every metadata field is blanked.
        owner.removeDialog(3);
        owner.trackInfoLoader = null;
        // Both lookup references are cleared before dialog 2 opens, so the owner sees no lookup in
        // progress.
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Reset along with the text fields, so no scroll offset from an earlier track carries
        // over.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        // The label marks this path as the error fallback in analytics.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
