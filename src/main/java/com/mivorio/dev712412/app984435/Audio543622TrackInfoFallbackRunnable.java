/*
 * Error path of a track-info lookup on Audio543622: it drops dialog 3, clears infoTask and
 * pendingItem, fills the track-info fields from the AudioItem with artist, album, year and
 * shoutcast blank, and opens dialog 2.
 */
package com.mivorio.dev712412.app984435;

/**
 * Gives the same result as Audio543622TrackInfoMetadataCallback with null metadata, except that artwork
 * loading starts before the fields are set and the event is tracked as an error.
 */
final class Audio543622TrackInfoFallbackRunnable implements Runnable {

	  final Audio543622 audio;
	  final AudioItem item;

	  Audio543622TrackInfoFallbackRunnable(Audio543622 audio, AudioItem item) {
	    this.audio = audio;
	    this.item = item;
	  }

	  @Override
	  public final void run() {
	    audio.removeDialog(3);
	    audio.infoTask = null;
	    audio.pendingItem = null;
	    audio.trackInfoTitle = item.title;
	    audio.trackInfoArtist = "";
	    audio.trackInfoAlbum = "";
	    audio.trackInfoYear = "";
	    audio.trackInfoShoutcast = "";
	    audio.trackInfoDescription = item.description;
	    audio.trackInfoScrollY = 0;
	    // Raised before showDialog(2), so the flag is already set when dialog 2 is built.
	    audio.showingTrackInfo = true;
	    audio.showDialog(2);
	    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	  }
	
}
