/*
 * Receives the media metadata read for one audio item and turns it into the Audio543604 track info
 * dialog. Title and description always come from the item captured at construction, and the other
 * tags come from the metadata when it is present. The shoutcast field is always blanked and the
 * scroll offset reset to the top.
 */
package com.mivorio.dev712412.app984435;

final class Audio543604TrackInfoMetadataCallback implements MetadataCallback {
    final AudioItem item;
    final Audio543604 owner;
    Audio543604TrackInfoMetadataCallback(final Audio543604 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    /**
     * Closes dialog 3 and opens dialog 2. With null metadata the dialog still opens, with artist,
     * album and year cleared rather than kept from the previous track.
     */
    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoTitle = this.item.title;
        if (metadata != null) {
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoAlbum = metadata.album;
            this.owner.trackInfoYear = metadata.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        // pendingItem is cleared only after every field is written, just before the dialog is
        // shown.
        this.owner.pendingItem = null;
        this.owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
