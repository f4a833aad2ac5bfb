/*
 * Turns one metadata result into Audio543559's track-info state and shows it. The item supplies
 * title and description, the result supplies artist, album and year, and the owner's task and
 * pending item are cleared on the way.
 */
package com.mivorio.dev712412.app984435;

/**
 * Shows track info from media metadata, replacing any dialog 3 with dialog 2.
 */
final class Audio543559TrackInfoMetadataCallback implements MetadataCallback
{
    final Audio543559 owner;
    final AudioItem item;

    Audio543559TrackInfoMetadataCallback(Audio543559 owner, AudioItem audioItem)
    {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata result)
    {
        // The progress dialog is removed before anything else, so it never sits behind the result.
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year so values from a previous track are not
        // shown.
        if (result != null)
        {
            this.owner.trackInfoArtist = result.artist;
            this.owner.trackInfoAlbum = result.album;
            this.owner.trackInfoYear = result.year;
        }
        else
        {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Always cleared, because metadata results never supply it.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Reset so the dialog opens at the top instead of at a previous track's offset.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingTrackItem = null;
        // All fields are set before the dialog is shown, so it displays this item's values.
        this.owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
