/*
 * Receives the metadata from a finished track info fetch and hands it to Audio543556 for display.
 * onMetadata closes progress dialog 3, clears that activity's task and pending item, and copies
 * the item's title and description plus any artist, album and year into its track info fields. It
 * then marks the fields ready, opens dialog 2 and logs an analytics event.
 */
package com.mivorio.dev712412.app984435;

final class Audio543556TrackInfoMetadataCallback implements MetadataCallback {
    final Audio543556 audio;
	final AudioItem item;

    Audio543556TrackInfoMetadataCallback(Audio543556 audio, AudioItem item) {
        this.audio = audio;
		this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Closes dialog 3 before track info dialog 2 is shown.
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        // Null metadata gives empty artist, album and year; title and description always come
        // from the item.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // No Shoutcast data comes from this path, so that section is always blanked.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // Set before showDialog(2) so the dialog sees ready data.
        audio.trackInfoReady = true;
        audio.pendingItem = null;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
