/*
 * Runs when an item's asset cannot be read on an Audio543590 screen. It closes dialog 3, clears
 * the lookup task and pending item, and fills the fields from the item alone. It then resets the
 * scroll, shows dialog 2 and logs the AssetFileDescriptor error event.
 */
package com.mivorio.dev712412.app984435;

/**
 * Used when reading the track fails. Only title and description are shown, and every other field
 * is blanked so an earlier track's values do not remain.
 */
final class Audio543590TrackInfoFallbackRunnable implements Runnable {
	final Audio543590 audio;
	final AudioItem item;

	Audio543590TrackInfoFallbackRunnable(Audio543590 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		// The pending item is cleared before the fields are filled. The metadata path clears it
		// only after them.
		audio.pendingTrackInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
