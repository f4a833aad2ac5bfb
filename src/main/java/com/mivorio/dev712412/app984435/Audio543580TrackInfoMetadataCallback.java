/*
 * Takes the result of a metadata lookup for one AudioItem and writes it into the shared track-info
 * fields of Audio543580. Title and description always come from the item. Artist, album and year
 * come from the metadata when it is present. It then swaps dialog 3 for dialog 2 and logs an
 * analytics event labelled for this source.
 */
package com.mivorio.dev712412.app984435;

	 	  // get metadata
	 final class Audio543580TrackInfoMetadataCallback implements MetadataCallback {
		final Audio543580 audio;
		final AudioItem item;
		Audio543580TrackInfoMetadataCallback (Audio543580 audio, AudioItem item) {
			this.audio=audio;
			this.item=item;
		}
		  @Override
		  public final void onMetadata(TrackMetadata metadata) {
			// Dialog 3 is removed before dialog 2 is shown. Without metadata, artist, album and
			// year become empty. The Shoutcast field is always empty.
			audio.removeDialog(3);
			audio.trackInfoTask = null;
			audio.trackInfoTitle = item.title;
			if (metadata != null) {
				// Values are copied exactly as given, so a non-null metadata with a null artist
				// stores null here, not an empty string.
				audio.trackInfoArtist = metadata.artist;
				audio.trackInfoAlbum = metadata.album;
				audio.trackInfoYear = metadata.year;
			} else {
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			}
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.trackInfoScrollY = 0;
			// Set before the pending item is cleared and dialog 2 is shown.
			audio.trackInfoShown = true;
			audio.pendingItem = null;
			// At this point every track-info field holds this item's values.
			audio.showDialog(2);
			Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
		}
	}
