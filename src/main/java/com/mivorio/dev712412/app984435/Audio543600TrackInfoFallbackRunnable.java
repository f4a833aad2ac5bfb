/*
 * Posted to the activity when a track-info lookup cannot start. It removes progress dialog 3 and
 * clears the task and pending item. It then fills the info fields from the item alone, leaving the
 * metadata empty, shows dialog 2 and logs the failure.
 */
package com.mivorio.dev712412.app984435;

final class Audio543600TrackInfoFallbackRunnable implements Runnable {
	final Audio543600 audio;
	final AudioItem item;
	
	Audio543600TrackInfoFallbackRunnable(Audio543600 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
		
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
    	audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.trackInfoReady = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
