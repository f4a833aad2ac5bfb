package com.mivorio.dev712412.app984435;

/**
 * Metadata callback for one item. It fills the track-info fields, removes dialog 3 and then shows
 * dialog 2.
 */
final class Audio543610TrackInfoMetadataCallback implements MetadataCallback {

    final com.mivorio.dev712412.app984435.Audio543610 this$0;
    final com.mivorio.dev712412.app984435.AudioItem item;

    Audio543610TrackInfoMetadataCallback(com.mivorio.dev712412.app984435.Audio543610 audio543610, com.mivorio.dev712412.app984435.AudioItem audioitem) {
        this$0 = audio543610;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = item.title;
        // A null result still shows the dialog. Artist, album and year are set to empty so no
        // values from an earlier track remain.
        if (trackmetadata != null) {
            this$0.trackInfoArtist = trackmetadata.artist;
            this$0.trackInfoAlbum = trackmetadata.album;
            this$0.trackInfoYear = trackmetadata.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingTrackInfoItem = null;
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
