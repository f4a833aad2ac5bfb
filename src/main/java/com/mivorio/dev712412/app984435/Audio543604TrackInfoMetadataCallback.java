package com.mivorio.dev712412.app984435;

final class Audio543604TrackInfoMetadataCallback implements MetadataCallback {
    final AudioItem val$item;
    final Audio543604 this$0;
    Audio543604TrackInfoMetadataCallback(final Audio543604 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    /**
     * Closes dialog 3 and opens dialog 2. With null metadata the dialog still opens, with artist,
     * album and year cleared rather than kept from the previous track.
     */
    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        if (metadata != null) {
            this.this$0.trackInfoArtist = metadata.artist;
            this.this$0.trackInfoAlbum = metadata.album;
            this.this$0.trackInfoYear = metadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
