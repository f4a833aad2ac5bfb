/*
 * Handles the end of a metadata lookup for one item of Audio543610. Title and description come
 * from the item, and artist, album and year come from the metadata when it is present. Stream info
 * and the scroll offset are reset, and pendingTrackInfoItem is cleared just before showDialog. An
 * analytics event with the MediaMetadata label follows.
 */
package com.mivorio.dev712412.app984435;

/**
 * Metadata callback for one item. It fills the track-info fields, removes dialog 3 and then shows
 * dialog 2.
 */
final class Audio543610TrackInfoMetadataCallback implements MetadataCallback {

    final com.mivorio.dev712412.app984435.Audio543610 owner;
    final com.mivorio.dev712412.app984435.AudioItem item;

    Audio543610TrackInfoMetadataCallback(com.mivorio.dev712412.app984435.Audio543610 owner, com.mivorio.dev712412.app984435.AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(3);
        // The task reference is dropped first, since the lookup has finished.
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog. Artist, album and year are set to empty so no
        // values from an earlier track remain.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        owner.trackInfoShoutcast = "";
        // The description always comes from the item, never from the metadata.
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackInfoItem = null;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
