package com.mivorio.dev712412.app984435;

final class Audio543600$17 implements MetadataCallback {
	final Audio543600 audio;
	final AudioItem item;
	
	Audio543600$17(Audio543600 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		audio.removeDialog(3);
		Audio543600.access$4900(audio);
		audio.trackInfoTitle = item.title;
		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoGenre = metadata.genre;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoGenre = "";
		}
		audio.trackInfoDetails = "";
        audio.trackInfoDescription = item.description;
        Audio543600.access$4700(audio);
        // Ready is set only after every field is filled, and only then is dialog 2 shown.
        audio.trackInfoReady = true;
        Audio543600.access$5100(audio);
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
