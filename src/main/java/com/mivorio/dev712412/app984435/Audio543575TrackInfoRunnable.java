/*
 * Removes dialog 3 and clears the pending task and item, fills the activity's track-info fields
 * from the item's title and description with the rest empty and the scroll at 0, then shows dialog
 * 2 and logs an event.
 */
package com.mivorio.dev712412.app984435;

final class Audio543575TrackInfoRunnable implements Runnable {
	final Audio543575 outer;
	final AudioItem item;
	Audio543575TrackInfoRunnable(Audio543575 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.infoReady = true;
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
