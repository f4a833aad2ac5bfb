package com.mivorio.dev712412.app984435;

final class Audio543609TrackInfoMetadataCallback
    implements MetadataCallback
{

    final Audio543609 this$0;
    final AudioItem val$item;
    Audio543609TrackInfoMetadataCallback(Audio543609 audio543609, AudioItem audioitem)
    {
        this.this$0 = audio543609;
        val$item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = val$item.title;
        // Null metadata blanks artist, album and year so no values remain from a previous track.
        if (trackmetadata != null)
        {
            this$0.trackInfoArtist = trackmetadata.artist;
            this$0.trackInfoAlbum = trackmetadata.album;
            this$0.trackInfoYear = trackmetadata.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared, so only the item's title and description are reused for this dialog.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingTrackItem = null;
        // All fields are set before this call, so the dialog opens with current values.
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
