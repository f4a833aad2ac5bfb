/*
 * Posted for Audio543588 when a track's file cannot be opened for a metadata lookup. It drops the
 * lookup task and item, fills the track-info fields from the item, opens dialog 2 and logs an
 * analytics event.
 */
package com.mivorio.dev712412.app984435;

final class Audio543588TrackInfoFallbackRunnable implements Runnable {

	final Audio543588 outer;
	final AudioItem item;

	Audio543588TrackInfoFallbackRunnable(Audio543588 activity, AudioItem item) {
		
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// This is the fallback when the track's file could not be opened. It shows only the title
		// and description and blanks the other fields.
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Reset so the dialog starts at the top for this track.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.trackEvent("Audio",
				"Show Track Info", "Error (AssetFileDescriptor)");
	}
}
