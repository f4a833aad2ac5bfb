package com.mivorio.dev712412.app984435;

final class Audio543611$17 implements MetadataCallback {

    final Audio543611 outer;
    final AudioItem item;

    Audio543611$17(final Audio543611 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Fills the track info fields and shows dialog 2 after removing dialog 3. Null metadata sets
     * artist, album and year to empty, so values from an earlier track are not shown.
     */
    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        outer.removeDialog(3);

        Audio543611.access$4900(outer);
        outer.trackInfoTitle = item.title;
        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio543611.access$4700(outer);
        outer.showingTrackInfo = true;
        Audio543611.access$5100(outer);
        outer.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

}
