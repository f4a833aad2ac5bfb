package com.mivorio.dev712412.app984435;

/**
 * Shows dialog 2 with only the item's name and path when the metadata cannot be read. All other
 * fields are empty.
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
		Audio543579.resetTrackInfo(this.activity);
		Audio543579.prepareTrackInfoDialog(this.activity);
		this.activity.trackName = this.item.title;
		this.activity.trackTitle = "";
		this.activity.trackArtist = "";
		this.activity.trackAlbum = "";
		this.activity.trackComment = "";
		this.activity.trackPath = this.item.description;
		Audio543579.refreshTrackInfo(this.activity);
		this.activity.trackInfoReady = true;
		this.activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
