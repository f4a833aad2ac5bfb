/*
 * Runs when the asset file descriptor for an item cannot be opened. It closes dialog 3 and clears
 * the owner's pending lookup. It then fills the track info from the item's title and description,
 * leaves every metadata field blank, shows dialog 2 and logs the error event.
 */
package com.mivorio.dev712412.app984435;

/**
 * Fallback that shows track info with only title and path when the file descriptor could not be
 * opened.
 */
final class Audio543567TrackInfoFallbackRunnable
	implements Runnable
{

	final AudioItem item;
	final Audio543567 owner;

	Audio543567TrackInfoFallbackRunnable(Audio543567 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
