package com.mivorio.dev712412.app984435;

final class Audio543620$17 implements MetadataCallback {
    final Audio543620 audio;
    final AudioItem item;

    Audio543620$17(Audio543620 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        // Track info is rebuilt from scratch. Title and description come from the item; the other
        // fields come from the metadata, or are empty strings when it is null. Shoutcast is always
        // cleared.
        this.audio.removeDialog(3);
        Audio543620.resetTrackInfo(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        if (trackMetadata != null) {
            this.audio.trackInfoArtist = trackMetadata.artist;
            this.audio.trackInfoAlbum = trackMetadata.album;
            this.audio.trackInfoYear = trackMetadata.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio543620.updateTrackInfo(this.audio);
        this.audio.showingTrackInfo = true;
        Audio543620.prepareTrackInfoDialog(this.audio);
        // Marked shown and prepared before the dialog is displayed.
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
