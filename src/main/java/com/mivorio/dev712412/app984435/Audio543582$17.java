package com.mivorio.dev712412.app984435;

final class Audio543582$17 implements MetadataCallback {
	Audio543582$17(final Audio543582 audio,
			final AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}
	
	final AudioItem item;
	final Audio543582 outer;

	@Override
	public final void onMetadata(TrackMetadata m) {
		outer.removeDialog(3);
		Audio543582.access$4900(outer);
		outer.trackInfoTitle = item.title;
		// Null metadata blanks these fields so values from an earlier track are not shown.
		if (m != null) {
			outer.trackInfoArtist = m.artist;
			outer.trackInfoAlbum = m.album;
			outer.trackInfoYear = m.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Cleared on every path, since this path has no shoutcast data.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio543582.access$4700(outer);
		// Fields are filled before showDialog so the dialog is built with them.
		outer.showingTrackInfo = true;
		Audio543582.access$5100(outer);
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}
