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
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		// With null metadata, the artist, album and year become empty strings rather than keeping
		// values from an earlier track.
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
		// Set before showDialog(2), so the dialog sees the filled fields.
		outer.infoReady = true;
		outer.pendingItem = null;
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
