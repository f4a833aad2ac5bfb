/*
 * Copies a metadata lookup result for one AudioItem into the shared track-info fields of
 * Audio543582. Title and description come from the item. Artist, album and year come from the
 * metadata, or are blank when it is null. It then swaps PROGRESS_DIALOG for TRACK_INFO_DIALOG and
 * logs the event.
 */
package com.mivorio.dev712412.app984435;

final class Audio543582TrackInfoMetadataCallback implements MetadataCallback {
	Audio543582TrackInfoMetadataCallback(final Audio543582 audio,
			final AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}
	
	final AudioItem item;
	final Audio543582 outer;

	@Override
	public final void onMetadata(TrackMetadata m) {
		outer.removeDialog(Audio543582.PROGRESS_DIALOG);
		outer.infoTask = null;
		outer.trackInfoTitle = item.title;
		// Null metadata blanks these fields so values from an earlier track are not shown.
		if (m != null) {
			// Members are copied as they are, so a null artist, album or year in a non-null
			// metadata stays null.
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
		outer.trackInfoScrollY = 0;
		// Fields are filled before showDialog so the dialog is built with them.
		outer.showingTrackInfo = true;
		// Unlike the fallback runnable, pendingItem is cleared here only after all fields and the
		// flag are set.
		outer.pendingItem = null;
		outer.showDialog(Audio543582.TRACK_INFO_DIALOG);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}
