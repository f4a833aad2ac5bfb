/*
 * Runs as the error path of a track info request for one item. It closes progress dialog 3, drops
 * the running task and the pending item, and fills the owner's track fields from the item with
 * everything else blank. It then opens dialog 2 and logs the error event.
 */
package com.mivorio.dev712412.app984435;

/**
 * Fallback path with the same track info as the metadata callback, but artist, album and year are
 * always blank.
 */
final class Audio543561TrackInfoFallbackRunnable implements Runnable {
private final Audio543561 audio;
private final AudioItem item;

Audio543561TrackInfoFallbackRunnable(Audio543561 audio, AudioItem item) {
	this.audio = audio;
	this.item = item;
}

@Override
public final void run() {
	audio.removeDialog(3);
	audio.trackInfoTask = null;
	// Here the pending item is cleared before the fields are filled, unlike the metadata callback.
	audio.pendingItem = null;
	audio.trackTitle = item.title;
	audio.trackArtist = "";
	audio.trackAlbum = "";
	audio.trackYear = "";
	audio.trackShoutcast = "";
	audio.trackDescription = item.description;
	// Each new track opens its text at the top.
	audio.trackInfoScrollY = 0;
	audio.trackInfoShowing = true;
	audio.showDialog(2);
	Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
}
}
