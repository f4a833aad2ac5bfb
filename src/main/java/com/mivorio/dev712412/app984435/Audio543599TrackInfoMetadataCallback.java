package com.mivorio.dev712412.app984435;

final class Audio543599TrackInfoMetadataCallback implements MetadataCallback {
	private final Audio543599 audio;
	private final AudioItem item;
	
	Audio543599TrackInfoMetadataCallback(Audio543599 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Dialog 3 is removed before dialog 2 is shown, so the two are never open together.
		audio.removeDialog(3);

		// Reset track info fields ready to be populated 
		Audio543599.resetTrackInfo(this.audio);
		
		// Set track info from playlist
		audio.trackTitle = this.item.title;
		
		// Set track info from metadata
		if(metadata != null) {
			// Values from a previous track are cleared by resetTrackInfo above. Missing metadata
			// leaves these fields as empty strings.
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		
		// Prepare track info for display
		Audio543599.prepareTrackInfo(this.audio);
		
		// Show track info
		audio.trackInfoShown = true;
		Audio543599.showTrackInfoDialog(this.audio);
		audio.showDialog(2);
		// The label records that the info came from media metadata.
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
