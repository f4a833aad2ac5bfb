/*
 * Ends a metadata lookup for one AudioItem on Audio543622: the item gives title and description,
 * the metadata gives artist, album and year, and infoTask and pendingItem are cleared around the
 * filling of the shared fields.
 */
package com.mivorio.dev712412.app984435;

/**
 * Fills the track-info fields from the metadata, then swaps dialog 3 for dialog 2. Null metadata
 * leaves artist, album and year empty.
 */
final class Audio543622TrackInfoMetadataCallback implements MetadataCallback {

	  final Audio543622 audio;
	  final AudioItem item;

	  Audio543622TrackInfoMetadataCallback(Audio543622 audio, AudioItem item) {
	    this.audio = audio;
	    this.item = item;
	  }

	  @Override
	  public final void onMetadata(TrackMetadata metadata) {
	    audio.removeDialog(3);
	    // Dropping the task reference marks the lookup finished before any field changes.
	    audio.infoTask = null;
	    audio.trackInfoTitle = this.item.title;
	    if (metadata != null) {
	      audio.trackInfoArtist = metadata.artist;
	      audio.trackInfoAlbum = metadata.album;
	      audio.trackInfoYear = metadata.year;

	    } else {
	      audio.trackInfoArtist = "";
	      audio.trackInfoAlbum = "";
	      audio.trackInfoYear = "";
	    }

	    // Shoutcast text is never taken from metadata; it is always blank here.
	    audio.trackInfoShoutcast = "";
	    audio.trackInfoDescription = item.description;
	    audio.trackInfoScrollY = 0;
	    // The fields are set before showDialog(2) so the dialog is built from this track's values.
	    audio.showingTrackInfo = true;
	    audio.pendingItem = null;
	    audio.showDialog(2);
	    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	  }
	
}
