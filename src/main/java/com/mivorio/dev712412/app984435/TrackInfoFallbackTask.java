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

		// Reset track info fields ready to be populated 
		Audio543599.resetTrackInfo(audio);

		Audio543599.showTrackInfoDialog(audio);

		audio.trackTitle = this.item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		
		// Prepare track info for display
		Audio543599.prepareTrackInfo(audio);
		
		audio.trackInfoShown = true;
		audio.showDialog(2);
		// This label separates the fallback path from the metadata path in analytics.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
