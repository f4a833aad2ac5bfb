package com.mivorio.dev712412.app984435;

/**
 * Shows track info from the item alone, with artist, album, year and Shoutcast left blank.
 */
final class Audio543617TrackInfoFallbackRunnable implements Runnable {
	final Audio543617 this$0;
	final AudioItem val$item;

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.infoLoadTask = null;
		this.this$0.pendingTrackItem = null;

		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
		// This label keeps the fallback path separate from the MediaMetadata path in analytics.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	Audio543617TrackInfoFallbackRunnable(Audio543617 paramAudio543617, AudioItem paramAudioItem) {
		this.this$0 = paramAudio543617;
		this.val$item = paramAudioItem;
	}
}
