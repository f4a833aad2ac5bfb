package com.mivorio.dev712412.app984435;

/**
 * Shows dialog 2 with only the track's title and description. The other fields are blanked so
 * values from an earlier track are not shown.
 */
final class AssetErrorRunnable implements Runnable
{
    final Audio543576 owner;
    final AudioItem track;

    AssetErrorRunnable(Audio543576 audio, AudioItem item) {
        this.owner = audio;
        this.track = item;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        Audio543576.access$4900(this.owner);
        Audio543576.access$5100(this.owner);
        this.owner.trackInfoTitle = this.track.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoGenre = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoDescription = this.track.description;
        Audio543576.access$4700(this.owner);
        this.owner.trackInfoShown = true;
        this.owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
