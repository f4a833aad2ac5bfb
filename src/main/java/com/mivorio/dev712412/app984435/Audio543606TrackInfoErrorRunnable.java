/*
 * Runnable bound to one item that ends a failed Audio543606 lookup. It swaps dialog 3 for dialog
 * 2, clears trackInfoTask and pendingItem, fills the info fields from the item alone with artist,
 * album, year and stream info blank, and logs an AssetFileDescriptor error event.
 */
package com.mivorio.dev712412.app984435;

final class Audio543606TrackInfoErrorRunnable implements Runnable {

	final Audio543606 audio;

	final AudioItem item;

	Audio543606TrackInfoErrorRunnable(Audio543606 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingItem = null;
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
