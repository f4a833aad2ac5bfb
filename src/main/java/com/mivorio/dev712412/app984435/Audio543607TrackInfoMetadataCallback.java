package com.mivorio.dev712412.app984435;

final class Audio543607TrackInfoMetadataCallback
implements MetadataCallback
{

    final AudioItem val$item;
    final Audio543607 this$0;

    Audio543607TrackInfoMetadataCallback(Audio543607 audio543607, AudioItem audioItem)
    {
        this$0 = audio543607;
        val$item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.trackInfoLoader = null;
        this$0.trackInfoTitle = val$item.title;
        // Without metadata, artist, album and year are blanked so values from a previous track are
        // not shown.
        if(metadata != null)
        {
            this$0.trackInfoArtist = metadata.artist;
            this$0.trackInfoAlbum = metadata.album;
            this$0.trackInfoYear = metadata.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared, because this path has no stream info.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        // Set before showDialog so the dialog is built in track-info mode.
        this$0.showingTrackInfo = true;
        this$0.pendingTrackInfoItem = null;
        this$0.showDialog(2);
        // The label tells this path apart from the error path.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
