package com.mivorio.dev712412.app984435;

/**
 * Fills the owner's track info fields for one track, then swaps dialog 3 for dialog 2.
 */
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
        Audio543576.access$4900(this.owner);
        this.owner.trackInfoTitle = this.track.title;
        // Null metadata blanks artist, album and genre so values from an earlier track are not
        // shown. Year is always cleared.
        if (trackMetadata != null)
        {
            this.owner.trackInfoArtist = trackMetadata.artist;
            this.owner.trackInfoAlbum = trackMetadata.album;
            this.owner.trackInfoGenre = trackMetadata.genre;
        }
        else
        {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoGenre = "";
        }
        this.owner.trackInfoYear = "";
        this.owner.trackInfoDescription = this.track.description;
        Audio543576.access$4700(this.owner);
        this.owner.trackInfoShown = true;
        Audio543576.access$5100(this.owner);
        this.owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
