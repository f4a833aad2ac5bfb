/*
 * Fills the Audio543593 screen's shared track-info fields from an AudioItem alone when its
 * metadata could not be read, then closes progress dialog 3 and opens info dialog 2. The running
 * task and the pending item are cleared first, and every metadata field is blanked so nothing from
 * an earlier track lingers.
 */
package com.mivorio.dev712412.app984435;

final class Audio543593ErrorTrackInfoTask
	implements Runnable
{

	final Audio543593 activity;
	final AudioItem item;

	Audio543593ErrorTrackInfoTask(final Audio543593 activity, final AudioItem audioItem)
	{
		this.activity = activity;
		this.item = audioItem;
	}

	/**
	 * Opens the same info dialog as a metadata result, filled only from the item. The event label
	 * records that this error path was taken.
	 */
	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.pendingTrackInfoItem = null;
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
