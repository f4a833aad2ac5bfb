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
        // the dialog text is updated.
        audio.removeDialog(3);
        Audio543566.stopTrackInfoRequest(audio);
        audio.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and year, so values from an earlier track never show.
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
        Audio543566.updateTrackInfoDialog(audio);
        audio.trackInfoReady = true;
        Audio543566.releaseTrackInfoTask(audio);
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio543566 audio;
    final AudioItem item;
}
