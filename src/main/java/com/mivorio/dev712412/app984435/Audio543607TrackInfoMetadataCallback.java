/*
 * Callback for one item's metadata lookup on Audio543607. onMetadata closes dialog 3, clears
 * trackInfoLoader and fills the owner's info fields from the item and the metadata. It then clears
 * pendingTrackInfoItem, opens dialog 2 and records a MediaMetadata analytics event.
 */
package com.mivorio.dev712412.app984435;

final class Audio543607TrackInfoMetadataCallback
implements MetadataCallback
{

    final AudioItem item;
    final Audio543607 owner;

    Audio543607TrackInfoMetadataCallback(Audio543607 owner, AudioItem audioItem)
    {
        this.owner = owner;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        owner.removeDialog(3);
        // The loader reference is dropped first, since the lookup has already finished by the time
        // this runs.
        owner.trackInfoLoader = null;
        owner.trackInfoTitle = item.title;
        // Without metadata, artist, album and year are blanked so values from a previous track are
        // not shown.
        if(metadata != null)
        {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always cleared, because this path has no stream info.
        owner.trackInfoShoutcast = "";
        // The description always comes from the item, never from the metadata.
        owner.trackInfoDescription = item.description;
        // Reset to 0 so dialog 2 does not keep the scroll offset of an earlier track.
        owner.trackInfoScrollY = 0;
        // Set before showDialog so the dialog is built in track-info mode.
        owner.showingTrackInfo = true;
        owner.pendingTrackInfoItem = null;
        owner.showDialog(2);
        // The label tells this path apart from the error path.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
