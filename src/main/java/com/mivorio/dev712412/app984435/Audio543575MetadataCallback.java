package com.mivorio.dev712412.app984435;

final class Audio543575MetadataCallback implements MetadataCallback {
	final Audio543575 outer;
	final AudioItem item;
	Audio543575MetadataCallback(Audio543575 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Dialog 3 is removed before the fields are reset and dialog 2 is shown.
		outer.removeDialog(3);
		Audio543575.resetTrackInfo(outer);
		outer.title = item.title;
		// With null metadata, the artist, album and genre become empty strings rather than keeping
		// values from an earlier track.
		if (metadata != null) {
			outer.artist = metadata.artist;
			outer.album = metadata.album;
			outer.genre = metadata.genre;
		} else {
			outer.artist = "";
			outer.album = "";
			outer.genre = "";
		}
		outer.comment = "";
		outer.path = item.description;
		Audio543575.applyTrackInfo(outer);
		// Set before prepareTrackInfoDialog and showDialog(2), so the dialog sees the filled
		// fields.
		outer.infoReady = true;
		Audio543575.prepareTrackInfoDialog(outer);
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
