/*
 * Receives the metadata read for one AudioItem and turns it into the outer activity's track-info
 * fields, then replaces dialog 3 with dialog 2. Title and description always come from the item
 * captured at construction; only artist, album and year come from the metadata. Both the finished
 * task reference and the pending item are cleared before the dialog opens.
 */
package com.mivorio.dev712412.app984435;

final class Audio543601TrackMetadataCallback implements MetadataCallback {
	final Audio543601 outer;
    
    final AudioItem item;
    Audio543601TrackMetadataCallback(Audio543601 audio, AudioItem item) {
		outer = audio;
        this.item = item;
	}
    
    @Override
    public final void onMetadata(final TrackMetadata meta) {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        // Null metadata still opens the info dialog, with artist, album and year blank. The
        // Shoutcast field is always cleared.
        if (meta != null) {
            outer.trackInfoArtist = meta.artist;
            outer.trackInfoAlbum = meta.album;
            outer.trackInfoYear = meta.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // Cleared after the fields are set, whereas the error task clears it before them. Either
        // order leaves it null by the time showDialog runs.
        outer.pendingItem = null;
        outer.showDialog(2);
        // The label "MediaMetadata" separates this path from the error path in analytics.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
