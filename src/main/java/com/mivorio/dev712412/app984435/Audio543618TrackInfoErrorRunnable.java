/*
 * Shows the track info dialog for an item whose metadata couldn't be read. The progress dialog and
 * task are dropped, the item's title and description are kept, every other field is emptied, and
 * dialog 2 opens with an analytics label that marks the descriptor error.
 */
package com.mivorio.dev712412.app984435;

final class Audio543618TrackInfoErrorRunnable implements Runnable {
	final Audio543618 activity;
	private final AudioItem item;

	Audio543618TrackInfoErrorRunnable(Audio543618 audio543618, AudioItem item) {
		activity = audio543618;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		// Cleared before the fields are filled here, whereas Audio543618MetadataCallbackImpl clears it
		// after filling them.
		activity.pendingTrackInfoItem = null;
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
