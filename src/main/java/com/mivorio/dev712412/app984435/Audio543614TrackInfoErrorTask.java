/*
 * Runnable that first removes dialog 3 and clears trackInfoTask and pendingItem on an Audio543614
 * activity. It then fills the info fields with the item's title and description and empty strings
 * elsewhere, shows dialog 2 and logs the Error (AssetFileDescriptor) label.
 */
package com.mivorio.dev712412.app984435;

// Shows the track info dialog without metadata
final class Audio543614TrackInfoErrorTask implements Runnable
{
	final Audio543614 outer;

    final AudioItem item;

    Audio543614TrackInfoErrorTask(Audio543614 activity, AudioItem audioItem)
    {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
	public final void run()
    {
        // This follows the same dialog flow as Audio543614TrackMetadataCallback, but with every metadata
        // field blank.
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.pendingItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Each track shown this way starts at scroll offset 0.
        this.outer.trackInfoScrollY = 0;
        // Set only after every field is filled, just before showDialog.
        this.outer.trackInfoReady = true;
        this.outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
