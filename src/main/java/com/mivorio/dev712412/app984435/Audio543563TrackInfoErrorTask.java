/*
 * Runs when a track's metadata could not be read and still shows the info dialog. The dialog is
 * filled only from the item's title and description, with the artist, album, year and stream
 * sections left empty.
 */
package com.mivorio.dev712412.app984435;

final class Audio543563TrackInfoErrorTask implements Runnable {
	final Audio543563 owner;
	final AudioItem item;

	Audio543563TrackInfoErrorTask(final Audio543563 audio, final AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		// Unlike Audio543563TrackInfoCallback, the pending item is cleared before the fields are filled
		// and before trackInfoAvailable is set.
		owner.pendingItem = null;
		owner.trackTitle  = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.trackInfoAvailable = true;
		owner.showDialog(2);
		// The event label marks this path apart from the successful metadata path.
		Analytics.trackEvent(
			"Audio",
			"Show Track Info",
			"Error (AssetFileDescriptor)");
	}
}
