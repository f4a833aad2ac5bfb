/*
 * Receives metadata for a non-stream item and copies it into the activity's track info fields.
 * Title and description always come from the item, and artist, album and year come from the
 * metadata when it exists. The lookup state is then cleared and info dialog 2 is shown in place of
 * progress dialog 3.
 */
package com.mivorio.dev712412.app984435;

final class Audio543565TrackInfoMetadataCallback implements MetadataCallback {
    final Audio543565    audio;
    final AudioItem    item;

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        // Dialog 3 is closed before dialog 2 opens. Missing metadata leaves artist, album and
        // year blank; the shoutcast text is always blank.
        audio.removeDialog(3);
        // The task is dropped first so nothing still holds the finished lookup while the dialogs
        // change.
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        if (metadata != null)
        {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // A new result always starts scrolled to the top of the description.
        audio.trackInfoScrollY = 0;
        audio.showInfo = true;
        audio.pendingItem = null;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    Audio543565TrackInfoMetadataCallback(Audio543565 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
