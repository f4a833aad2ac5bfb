/*
 * A metadata callback that fills the owner's track-info fields from the received metadata, with
 * empty artist, album and year when the metadata is null. It then resets the scroll position,
 * clears the task and pending item, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev712412.app984435;

final class AudioMetadataListener implements MetadataCallback {
    final Audio543573 owner;
    final AudioItem item;

    AudioMetadataListener(Audio543573 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.task = null;
        // Title and description always come from the item, never from the metadata.
        owner.trackInfoTitle = item.title;
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.infoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
