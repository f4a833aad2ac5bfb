/*
 * Receives the TrackMetadata read for one AudioItem and turns it into the Audio543574 track info
 * state. onMetadata closes wait dialog 3, releases the task, and copies the item's title and
 * description plus the metadata's artist, album and year. It then marks the info as showing and
 * opens dialog 2.
 */
package com.mivorio.dev712412.app984435;

/**
 * Fills the track info fields from retrieved metadata, then shows dialog 2.
 */
final class Audio543574TrackInfoMetadataCallback
        implements MetadataCallback
{
    final Audio543574 audio;
    final AudioItem   item;

    Audio543574TrackInfoMetadataCallback(final Audio543574 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        // dismiss the "wait for track info" dialog
        audio.removeDialog(3);

        audio.trackInfoTask = null;

        audio.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and year, so no values from an earlier track remain.
        if (metadata != null)
        {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Always cleared, whatever the metadata holds.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Each result starts the dialog at the top of its text.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;

        // The pending item is released only after every field is set, just before dialog 2 opens.
        audio.pendingItem = null;
        // show the track info dialog
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
