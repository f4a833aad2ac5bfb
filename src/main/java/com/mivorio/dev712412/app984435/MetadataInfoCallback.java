/*
 * Receives the metadata lookup result for a track and fills the owner's track-info fields from it,
 * together with the track's title and description. It then replaces dialog 3 with dialog 2 and
 * logs an analytics event.
 */
package com.mivorio.dev712412.app984435;

final class MetadataInfoCallback implements MetadataCallback
{
    final Audio543576 owner;
    final AudioItem track;

    MetadataInfoCallback(Audio543576 audio, AudioItem item) {
        this.owner = audio;
        this.track = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata)
    {
        this.owner.removeDialog(3);
        // Clearing the task reference marks the lookup as finished on the owner.
        this.owner.trackInfoTask = null;
        this.owner.trackInfoTitle = this.track.title;
        // Null metadata blanks artist, album and year so values from an earlier track are not
        // shown. The Shoutcast field is always cleared.
        if (trackMetadata != null)
        {
            this.owner.trackInfoArtist = trackMetadata.artist;
            this.owner.trackInfoAlbum = trackMetadata.album;
            this.owner.trackInfoYear = trackMetadata.year;
        }
        else
        {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.track.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.trackInfoShown = true;
        // The pending item is cleared before the dialog is shown, as in the asset-error path.
        this.owner.pendingItem = null;
        this.owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
