package com.mivorio.dev712412.app984435;

// Shows the track info from the playlist item alone, without metadata
final class TrackInfoFallbackTask implements Runnable {
	private final Audio543599 audio;
	private final AudioItem item;
	
	TrackInfoFallbackTask(Audio543599 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Used when no metadata is available. Only the title and the description come from the
		// playlist item.
		audio.removeDialog(3);

		// The lookup has finished, so there is no task left to cancel.
		audio.trackInfoTask = null;

		audio.trackInfoItem = null;

		audio.trackInfoTitle = this.item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		
		// The description starts scrolled to the top.
		audio.trackInfoScrollY = 0;
		
		audio.trackInfoShown = true;
		audio.showDialog(2);
		// This label separates the fallback path from the metadata path in analytics.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
