/*
 * Receives the result of a metadata lookup for an Audio543620 activity. onMetadata writes the
 * captured item and the metadata into the activity's track-info fields, drops the finished task
 * and the pending item, then replaces progress dialog 3 with info dialog 2 and logs the
 * MediaMetadata outcome.
 */
package com.mivorio.dev712412.app984435;

final class Audio543620TrackInfoMetadataCallback implements MetadataCallback {
    final Audio543620 audio;
    final AudioItem item;

    Audio543620TrackInfoMetadataCallback(Audio543620 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        // Track info is rebuilt from scratch. Title and description come from the item; the other
        // fields come from the metadata, or are empty strings when it is null. Shoutcast is always
        // cleared.
        this.audio.removeDialog(3);
        // The task has completed, so its reference is dropped.
        this.audio.infoTask = null;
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
        // Each new track opens the dialog at the top, whatever offset the previous track left.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.pendingTrackItem = null;
        // Marked shown, with the pending item cleared, before the dialog is displayed.
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
