/*
 * Finishes a metadata lookup for one item on an Audio543592 screen. It closes dialog 3 and clears
 * the task. Title and description come from the item, and artist, album and year come from the
 * metadata, or are blanked when it is null. It then marks the info as showing, clears the pending
 * item, opens dialog 2 and logs a MediaMetadata event.
 */
package com.mivorio.dev712412.app984435;

/**
 * A MetadataCallback used to process the retrieved metadata and populate the 
 * track information fields.
 *
 */
final class Audio543592TrackInfoMetadataCallback implements MetadataCallback {

	private final Audio543592 outer;
	private final AudioItem item;

	Audio543592TrackInfoMetadataCallback(Audio543592 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
		
	@Override
	public void onMetadata(TrackMetadata metadata) {
        
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);

		// The lookup has finished, so there is no task left to cancel.
		outer.trackInfoTask = null;

		outer.trackInfoTitle = item.title;
		
		if (metadata != null) {
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		} else {
			// Without metadata, the dialog still shows the item's own title and description.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
			
		// Metadata never supplies Shoutcast text, so that field is always emptied here.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		// The dialog opens scrolled to the top.
		outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;

		// The pending item is cleared after the fields are set and just before the dialog opens.
		outer.pendingTrackInfoItem = null;
		outer.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");

	}

}
