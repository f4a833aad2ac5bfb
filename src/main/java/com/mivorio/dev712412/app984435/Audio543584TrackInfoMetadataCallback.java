/*
 * Writes a metadata lookup result for one AudioItem into the shared track-info fields of
 * Audio543584. It takes artist, album and year from the metadata when present, and title and
 * description from the item. Then it sets showingTrackInfo, clears pendingItem, opens dialog 2 and
 * logs a "MediaMetadata" event.
 */
package com.mivorio.dev712412.app984435;

final class Audio543584TrackInfoMetadataCallback implements MetadataCallback {
    final Audio543584 owner;
    final AudioItem item;

    Audio543584TrackInfoMetadataCallback(final Audio543584 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        // Dialog 3 is removed first, then dialog 2 is filled and shown.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // Without metadata, artist, album and year are blank. Title and description always come
        // from the item.
        if (trackMetadata != null) {
            // Members of a non-null metadata are stored without checks, so a null year, for
            // example, is kept as null.
            owner.trackInfoArtist = trackMetadata.artist;
            owner.trackInfoAlbum = trackMetadata.album;
            owner.trackInfoYear = trackMetadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared for this source.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // pendingItem is cleared last, just before showDialog, after every field and the flag are
        // set.
        owner.pendingItem = null;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
