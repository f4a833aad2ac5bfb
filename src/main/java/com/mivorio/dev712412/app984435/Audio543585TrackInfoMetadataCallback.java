/*
 * Receives tag metadata for one AudioItem on behalf of Audio543585 and turns it into the content
 * of the owner's track-info dialog. It closes dialog 3, writes the title, the description and any
 * artist, album and year into owner fields, then opens dialog 2 and logs an analytics event
 * labelled MediaMetadata.
 */
package com.mivorio.dev712412.app984435;

final class Audio543585TrackInfoMetadataCallback implements MetadataCallback
{

    final Audio543585 owner;
    final AudioItem item;

    Audio543585TrackInfoMetadataCallback(Audio543585 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    /**
     * The task is cleared first, then the fields are filled from the item and the metadata. The
     * scroll position is reset and the pending item cleared before the dialog is shown.
     */
    @Override
    public final void onMetadata(TrackMetadata meta)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // With no metadata, artist, album and year are blank rather than left over from a previous
        // track.
        if (meta != null) {
            owner.trackInfoArtist = meta.artist;
            owner.trackInfoAlbum = meta.album;
            owner.trackInfoYear = meta.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The stream-status section is always blank on this path, so dialog 2 hides it.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;


        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;

        owner.pendingTrackInfoItem = null;
        owner.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info",
                "MediaMetadata");
    }
}
