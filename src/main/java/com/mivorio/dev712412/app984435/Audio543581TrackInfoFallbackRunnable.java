/*
 * Shows track info for Audio543581 built from an AudioItem alone. It closes dialog 3, clears
 * trackInfoTask and pendingItem, and writes the item's title and description. The other text
 * fields are left blank. It then sets showingTrackInfo, opens dialog 2 and logs the fallback
 * event.
 */
package com.mivorio.dev712412.app984435;

final class Audio543581TrackInfoFallbackRunnable implements Runnable {
	final Audio543581 audio;
	final AudioItem item;
	Audio543581TrackInfoFallbackRunnable(Audio543581 audio, AudioItem item) {
		this.audio = audio; this.item = item;
	}

	@Override
	public final void run() {
		// This fills the same fields as the metadata path but leaves artist, album and year empty.
		// The analytics label marks this path.
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The scroll position is reset so no offset from an earlier track carries over.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);

		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
