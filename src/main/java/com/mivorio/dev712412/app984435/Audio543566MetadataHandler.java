/*
 * Receives a track's metadata and copies it into the activity's track-info fields: artist, album
 * and year come from the metadata, while title and description come from the item. The comment is
 * always blank and scrolling resets to the top, then dialog 2 opens.
 */
package com.mivorio.dev712412.app984435;

final class Audio543566MetadataHandler
    implements MetadataCallback
{

    Audio543566MetadataHandler(Audio543566 activity, AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        // The request is stopped and the dialog removed first. trackInfoReady is set only after
        // the fields are filled.
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.trackInfoTitle = item.title;
        // With null metadata, artist, album and year are left empty, but the dialog is still
        // shown.
        if (trackmetadata != null)
        {
            audio.trackInfoArtist = trackmetadata.artist;
            audio.trackInfoAlbum = trackmetadata.album;
            audio.trackInfoYear = trackmetadata.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoComment = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.trackInfoReady = true;
        audio.pendingItem = null;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio543566 audio;
    final AudioItem item;
}
