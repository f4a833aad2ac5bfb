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
     * Fields are reset first, then filled from the item and the metadata. Views are refreshed
     * before the dialog is prepared and shown.
     */
    @Override
    public final void onMetadata(TrackMetadata meta)
    {
        owner.removeDialog(3);
        Audio543585.resetTrackInfoFields(owner);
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
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;


        Audio543585.refreshTrackInfoViews(owner);

        owner.showingTrackInfo = true;

        Audio543585.prepareTrackInfoDialog(owner);
        owner.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info",
                "MediaMetadata");
    }
}
