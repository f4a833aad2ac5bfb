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
        Audio543614.access$4900(this.outer);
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
        // Genre is always blank, even when metadata is present.
        this.outer.trackInfoGenre = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio543614.access$4700(this.outer);
        // Set only after every field is filled, just before showDialog.
        this.outer.trackInfoReady = true;
        Audio543614.access$5100(this.outer);
        this.outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
