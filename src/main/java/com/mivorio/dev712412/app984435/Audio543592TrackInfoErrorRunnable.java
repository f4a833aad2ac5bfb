/*
 * Fallback used when an Audio543592 screen cannot read an item's asset. It closes dialog 3, clears
 * the lookup task and pending item, and takes only the title and description from the item,
 * blanking the other fields. It then resets the scroll offset, shows dialog 2 and logs the
 * AssetFileDescriptor error event.
 */
package com.mivorio.dev712412.app984435;

/**
 * A runnable that shows the basic information of the item when its 
 * metadata could not be read.
 *
 */
final class Audio543592TrackInfoErrorRunnable implements Runnable {
	
	private final Audio543592 outer;
	private final AudioItem item;

	Audio543592TrackInfoErrorRunnable(Audio543592 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void run() {

		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);

		outer.trackInfoTask = null;
		// The pending item is cleared before the fields are filled.
		outer.pendingTrackInfoItem = null;

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		// A zero offset opens the dialog at its top instead of at a previous track's position.
		outer.trackInfoScrollY = 0;
		
		outer.showingTrackInfo = true;
		outer.showDialog(2);

		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
