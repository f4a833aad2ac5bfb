/*
 * Receives tag metadata for one AudioItem on behalf of Audio543588 and prepares the activity's
 * track-info dialog from it. Dialog 3 closes, the lookup task is dropped, the fields are filled,
 * and dialog 2 opens with an analytics event labelled MediaMetadata.
 */
package com.mivorio.dev712412.app984435;

final class Audio543588TrackInfoMetadataCallback implements MetadataCallback {

	final Audio543588 outer;
	final AudioItem item;

	Audio543588TrackInfoMetadataCallback(Audio543588 activity, AudioItem item) {
		
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// A null metadata result clears artist, album and year, so values from an earlier track
		// are not shown. The fields are set before dialog 2 reads them.
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		if (metadata != null) {
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		// The pending item is cleared just before the dialog opens, so nothing reports a lookup as
		// running once the info is on screen.
		outer.trackInfoItem = null;
		outer.showDialog(2);
		Analytics.trackEvent("Audio",
				"Show Track Info", "MediaMetadata");
	}
}
