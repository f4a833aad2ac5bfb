/*
 * Runnable that ends a failed metadata read on an Audio543579 activity. It closes the progress
 * dialog, clears the task and pending item, fills the track fields and opens the info dialog, then
 * logs the failure.
 */
package com.mivorio.dev712412.app984435;

/**
 * Shows dialog 2 with only the item's title and description when the metadata cannot be read.
 * All other fields are empty.
 */
final class Audio543579TrackInfoFallback implements Runnable {
	final Audio543579 activity;
	final AudioItem item;

	Audio543579TrackInfoFallback(Audio543579 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		// Both are cleared before the dialog opens, so no later code treats the lookup as still
		// running.
		this.activity.trackInfoTask = null;
		this.activity.pendingItem = null;
		this.activity.trackTitle = this.item.title;
		this.activity.trackArtist = "";
		this.activity.trackAlbum = "";
		this.activity.trackYear = "";
		this.activity.trackShoutcast = "";
		this.activity.trackDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.trackInfoReady = true;
		this.activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
