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

		// Clearing first means no field keeps a value from a previously shown track.
		Audio543592.clearTrackInfo(outer);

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
			
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		// The views are updated and the dialog is prepared before showDialog, so it opens with the
		// new values.
		Audio543592.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;

		Audio543592.prepareTrackInfoDialog(outer);
		outer.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");

	}

}
