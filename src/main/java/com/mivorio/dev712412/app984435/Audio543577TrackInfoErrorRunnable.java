package com.mivorio.dev712412.app984435;

/**
 * Error path: shows the same dialog as the metadata callback, with only title and location filled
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
		Audio543577.access$4900(owner);
		Audio543577.access$5100(owner);

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoComment = "";
		owner.trackInfoLocation = item.description;

		Audio543577.access$4700(owner);
		owner.trackInfoReady = true;
		owner.showDialog(2);

		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
