/*
 * Runs on the owner's handler when an asset's file descriptor cannot be opened. It closes progress
 * dialog 3 and clears the owner's lookup state. It then fills the track-info fields from the
 * captured item, with artist, album, year and stream text left empty, and opens dialog 2.
 */
package com.mivorio.dev712412.app984435;

final class Audio543564TrackInfoFallbackRunnable implements Runnable
{
	final Audio543564 owner;
	final AudioItem item;

	Audio543564TrackInfoFallbackRunnable(final Audio543564 audio, final AudioItem item)
	{
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Runs when no metadata can be read. Only title and description are kept, and the pending
		// item is cleared before the fields are filled instead of after.
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.pendingItem = null;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		// Set before showDialog(2), so the info dialog is prepared from the fields filled just
		// above.
		this.owner.trackInfoAvailable = true;
		this.owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
