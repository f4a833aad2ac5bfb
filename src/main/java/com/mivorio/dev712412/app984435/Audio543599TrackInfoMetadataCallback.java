/*
 * Turns a finished metadata lookup for one AudioItem into the track-info dialog of the Audio543599
 * given at construction. onMetadata clears the lookup task, then fills that activity's trackInfo
 * fields. Title and description come from the playlist item, and artist, album and year come from
 * the metadata when it is non-null. It then swaps progress dialog 3 for info dialog 2 and records
 * an analytics event.
 */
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

		// The lookup has finished, so there is no task left to cancel.
		audio.trackInfoTask = null;
		
		// Set track info from playlist
		audio.trackInfoTitle = this.item.title;
		
		// Set track info from metadata
		if(metadata != null) {
			// Missing metadata leaves these fields as empty strings.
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
		
		// The description starts scrolled to the top.
		audio.trackInfoScrollY = 0;
		
		// Show track info
		audio.trackInfoShown = true;
		audio.trackInfoItem = null;
		audio.showDialog(2);
		// The label records that the info came from media metadata.
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
