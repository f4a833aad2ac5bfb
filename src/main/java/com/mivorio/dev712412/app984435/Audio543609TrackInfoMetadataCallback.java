/*
 * Callback for one item's metadata lookup on Audio543609. onMetadata closes dialog 3, clears
 * trackInfoTask and fills the info fields from the item and, when present, from the metadata. It
 * then clears pendingTrackItem, opens dialog 2 and logs a MediaMetadata analytics event.
 */
package com.mivorio.dev712412.app984435;

final class Audio543609TrackInfoMetadataCallback
    implements MetadataCallback
{

    final Audio543609 owner;
    final AudioItem item;
    Audio543609TrackInfoMetadataCallback(Audio543609 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and year so no values remain from a previous track.
        if (metadata != null)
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
        // Always cleared, so only the item's title and description are reused for this dialog.
        owner.trackInfoShoutcast = "";
        // The description comes from the item in every case, never from the metadata.
        owner.trackInfoDescription = item.description;
        // Reset so the dialog does not keep an earlier track's scroll offset.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackItem = null;
        // All fields are set before this call, so the dialog opens with current values.
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
