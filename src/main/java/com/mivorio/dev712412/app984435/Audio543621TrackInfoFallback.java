/*
 * Error path of a track-info lookup on Audio543621: the runnable drops dialog 3, clears the task
 * and the pending item, fills the shared track-info fields from the AudioItem alone and opens
 * dialog 2.
 */
package com.mivorio.dev712412.app984435;

/**
 * Fills the track info with only the item's title and description, leaving artist, album and genre
 * empty.
 */
final class Audio543621TrackInfoFallback implements Runnable {
	final Audio543621 audio;
	final AudioItem item;
	
	Audio543621TrackInfoFallback(Audio543621 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		// Unlike Audio543621TrackInfoMetadataCallback, this clears the pending item before the fields are
		// filled.
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		// Raised before showDialog(2), so the flag is already set when dialog 2 is built.
		audio.trackInfoAvailable = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
