/*
 * Failure path of the track-info request, run against one Audio543577 and the AudioItem it was
 * created with.
 */
package com.mivorio.dev712412.app984435;

/**
 * Error path: shows the same dialog as the metadata callback, with only title and description filled
 * and every other field empty.
 */
final class Audio543577TrackInfoErrorRunnable implements Runnable
{

	final Audio543577 owner;

	final AudioItem item;

	Audio543577TrackInfoErrorRunnable(final Audio543577 owner, final AudioItem item)
	{
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		// Both the task and the pending item are cleared before the fields are set, so no request
		// stays outstanding once the dialog is shown.
		owner.pendingItem = null;

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// Scroll position and ready flag are set before showDialog(2) is called.
		owner.trackInfoScrollY = 0;
		owner.trackInfoReady = true;
		owner.showDialog(2);

		// The label tells this path apart from the MediaMetadata one in analytics.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
