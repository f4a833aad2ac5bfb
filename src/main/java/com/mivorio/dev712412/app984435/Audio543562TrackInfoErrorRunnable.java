/*
 * Runs as the error path of a track info request on an Audio543562 owner. It closes progress
 * dialog 3, clears the running task and the pending item, copies title and description from the
 * item, resets the scroll offset, opens dialog 2 and logs the error event.
 */
package com.mivorio.dev712412.app984435;

final class Audio543562TrackInfoErrorRunnable implements Runnable {
	final Audio543562 audio;
	final AudioItem item;

	Audio543562TrackInfoErrorRunnable(Audio543562 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.trackInfoItem = null;
		// Fills the same fields as a null-metadata result in Audio543562TrackMetadataCallback, so dialog 2
		// still opens on this error path.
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
