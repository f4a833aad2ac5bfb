/*
 * Fallback for one track on an Audio543591 screen. It closes dialog 3, clears the lookup task and
 * pending track, and sets title and description from the item with artist, album, year and
 * Shoutcast blank. It resets the scroll and shows dialog 2.
 */
package com.mivorio.dev712412.app984435;

/**
 * Used when metadata cannot be read: the dialog shows only the title and description.
 */
final class Audio543591TrackInfoErrorRunnable implements Runnable {
	final Audio543591 owner;
	final AudioItem item;
	Audio543591TrackInfoErrorRunnable(Audio543591 parent, AudioItem trackItem) { owner = parent; item = trackItem; }
	@Override
	final public void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		// The pending track is cleared before the fields are set, unlike the metadata callback,
		// which clears it just before showing the dialog.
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
		// The label separates this path from the MediaMetadata one in analytics.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
