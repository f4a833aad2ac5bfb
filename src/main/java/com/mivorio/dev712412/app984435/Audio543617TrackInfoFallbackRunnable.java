/*
 * Runnable that removes dialog 3 from an Audio543617 owner and clears infoLoadTask and
 * pendingTrackItem before filling any field. The scroll offset resets to 0, and showingTrackInfo
 * is set just before dialog 2 is shown.
 */
package com.mivorio.dev712412.app984435;

/**
 * Shows track info from the item alone, with artist, album, year and Shoutcast left blank.
 */
final class Audio543617TrackInfoFallbackRunnable implements Runnable {
	final Audio543617 owner;
	final AudioItem item;

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.infoLoadTask = null;
		this.owner.pendingTrackItem = null;

		// Title and description are the only values taken from the item.
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
		// This label keeps the fallback path separate from the MediaMetadata path in analytics.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	Audio543617TrackInfoFallbackRunnable(Audio543617 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
}
