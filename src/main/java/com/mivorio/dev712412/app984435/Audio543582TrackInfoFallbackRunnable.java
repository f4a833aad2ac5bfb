/*
 * Fills the track-info fields of Audio543582 from an AudioItem alone when no metadata is used. It
 * removes PROGRESS_DIALOG, clears infoTask and pendingItem, and writes the title and description
 * with blank other fields. It then shows TRACK_INFO_DIALOG and logs the fallback event.
 */
package com.mivorio.dev712412.app984435;

final class Audio543582TrackInfoFallbackRunnable implements Runnable {
	Audio543582TrackInfoFallbackRunnable(final Audio543582 audio,
			final AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}
	
	final AudioItem item;
	final Audio543582 outer;

	@Override
	public final void run() {
		outer.removeDialog(Audio543582.PROGRESS_DIALOG);
		// On Audio543582 the task reference is named infoTask, while the other owners use
		// trackInfoTask.
		outer.infoTask = null;
		outer.pendingItem = null;
		// With no metadata, only the item's title and description are shown; the other fields are
		// blanked.
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The scroll position is reset so TRACK_INFO_DIALOG opens without an offset left from an
		// earlier track.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(Audio543582.TRACK_INFO_DIALOG);
		// The label tells this fallback apart from the metadata path.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
