/*
 * Receives the result of a metadata read for one AudioItem and turns it into the Audio543614 track
 * info dialog. It clears trackInfoTask, takes title and description from the item and artist,
 * album and year from the metadata, and resets the scroll offset to 0. pendingItem is cleared only
 * after trackInfoReady is set, just before dialog 2 is shown and the MediaMetadata label is
 * logged.
 */
package com.mivorio.dev712412.app984435;

// Shows the track info dialog once the track's metadata has been read
final class Audio543614TrackMetadataCallback implements MetadataCallback
{
	final Audio543614 outer;

    final AudioItem item;

    Audio543614TrackMetadataCallback(Audio543614 activity, AudioItem audioItem)
    {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
	public final void onMetadata(TrackMetadata metadata)
    {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.trackInfoTitle = this.item.title;
        if (metadata != null)
        {
            this.outer.trackInfoArtist = metadata.artist;
            this.outer.trackInfoAlbum = metadata.album;
            this.outer.trackInfoYear = metadata.year;
        }
        else
        {
            // Missing metadata shows empty strings, never null.
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // The shoutcast section is always blank, even when metadata is present.
        this.outer.trackInfoShoutcast = "";
        // The description always comes from the item, not from the metadata.
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        // Set only after every field is filled, just before showDialog.
        this.outer.trackInfoReady = true;
        this.outer.pendingItem = null;
        this.outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
