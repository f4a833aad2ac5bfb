/*
 * Turns the tag metadata read for one item into the owner's track-info fields and opens the info
 * dialog. The title and description always come from the item. Artist, album and year come from
 * the metadata when there is any.
 */
package com.mivorio.dev712412.app984435;

final class Audio543598TrackInfoMetadataCallback implements MetadataCallback {
    final Audio543598 owner;
    final AudioItem item;

    Audio543598TrackInfoMetadataCallback(Audio543598 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        // The finished task is cleared before the fields are set. Null metadata blanks artist,
        // album and year, and the shoutcast field is always cleared.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        if (trackMetadata != null) {
            owner.trackInfoArtist = trackMetadata.artist;
            owner.trackInfoAlbum = trackMetadata.album;
            owner.trackInfoYear = trackMetadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackInfoItem = null;
        // Every field is set before showDialog, so preparing the dialog reads the new values.
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
