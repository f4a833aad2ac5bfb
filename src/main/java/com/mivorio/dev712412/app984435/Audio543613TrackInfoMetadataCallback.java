/*
 * Turns the metadata read for one item into the info dialog of an Audio543613 screen. Progress
 * dialog 3 is removed first, then the fields are filled from the item and the metadata. Dialog 2
 * opens only after trackInfoReady is set.
 */
package com.mivorio.dev712412.app984435;

final class Audio543613TrackInfoMetadataCallback implements MetadataCallback {

    Audio543613TrackInfoMetadataCallback(final Audio543613 audio,
            final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    final Audio543613 audio;
    final AudioItem item;

    @Override
    public final void onMetadata(final TrackMetadata md) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog; artist, album and year are then blank, so only the
        // title and description remain.
        if (md != null) {
            audio.trackInfoArtist = md.artist;
            audio.trackInfoAlbum = md.album;
            audio.trackInfoYear = md.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast section is always empty on this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        audio.trackInfoScrollY = 0;
        audio.trackInfoReady = true;
        audio.pendingItem = null;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info",
                "MediaMetadata");
    }
}
