/*
 * Runnable that shows the Audio543616 track info dialog with no metadata. After removing dialog 3
 * it clears trackInfoTask, resets the scroll offset to 0 and sets showingTrackInfo just before
 * dialog 2 is shown. It then logs the Error (AssetFileDescriptor) label.
 */
package com.mivorio.dev712412.app984435;

final class Audio543616TrackInfoFallbackRunnable implements Runnable {
	final Audio543616 owner;
	final AudioItem item;

	Audio543616TrackInfoFallbackRunnable(final Audio543616 owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		// Unlike the metadata path, the pending item is cleared before the fields are filled and
		// before showingTrackInfo is set.
		owner.pendingTrackInfoItem = null;

		// Only title and description come from the item, and the other fields stay blank.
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
