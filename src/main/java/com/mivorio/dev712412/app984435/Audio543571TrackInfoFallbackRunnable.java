/*
 * Posted when an item's metadata cannot be read. It closes the owner's progress dialog and clears
 * the owner's task and pending item, so nothing later cancels or resumes the lookup. It then
 * resets every track-info field and opens the info dialog.
 */
package com.mivorio.dev712412.app984435;

final class Audio543571TrackInfoFallbackRunnable implements Runnable {
	final Audio543571 owner;
	final AudioItem item;

	Audio543571TrackInfoFallbackRunnable(Audio543571 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fallback when no metadata can be read: only title and description come from the item,
		// and every other field is left blank before dialog 2 is shown.
		owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		// This label marks the no-metadata path in analytics, apart from the MediaMetadata label
		// that the success callback sends.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
