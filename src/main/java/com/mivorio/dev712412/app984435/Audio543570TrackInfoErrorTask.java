/*
 * Closes the owner's progress dialog and opens the track-info dialog for an item whose metadata
 * could not be read. It first clears the owner's lookup state, then fills the info fields from the
 * item alone. It ends by logging an analytics event.
 */
package com.mivorio.dev712412.app984435;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
 * set to empty strings.
 */
final class Audio543570TrackInfoErrorTask implements Runnable {

	final Audio543570 owner;
	final AudioItem item;

	Audio543570TrackInfoErrorTask(Audio543570 v, AudioItem i) {
		owner = v;
		item = i;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		// Unlike the metadata callback, the pending item is cleared before the fields are assigned.
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Reset to zero so the description starts at the top instead of at a scroll offset kept
		// from an earlier dialog.
		owner.trackInfoScrollY = 0;
		// Set before showDialog, so a save of the instance state from now on records the dialog as
		// open.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio",
				"Show Track Info",
				"Error (AssetFileDescriptor)");
	}
}
