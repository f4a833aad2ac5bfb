/*
 * Turns one metadata result into Audio543560's track-info fields and shows them. Title and
 * description always come from the item, artist, album and year from the result, and the owner's
 * task and pending item are cleared.
 */
package com.mivorio.dev712412.app984435;

final class Audio543560TrackInfoMetadataCallback  implements MetadataCallback {

    final AudioItem item;

    Audio543560TrackInfoMetadataCallback(Audio543560 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    final Audio543560 outer;

    /**
     * Dialog 3 is removed before dialog 2 is shown. A null metadata object gives empty artist,
     * album and year, so no values from an earlier track remain.
     */
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Cleared on every call because this path never has a Shoutcast section to show.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Reset so each result opens scrolled to the top.
        outer.trackInfoScrollY = 0;
        // Set before the dialog is prepared and shown.
        outer.trackInfoShowing = true;
        outer.pendingTrackItem = null;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
