package com.mivorio.dev712412.app984435;

final class Audio543571TrackInfoFallbackRunnable implements Runnable {
	final Audio543571 this$0;
	final AudioItem item;

	Audio543571TrackInfoFallbackRunnable(Audio543571 audio543571, AudioItem audioitem) {
		this$0 = audio543571;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Fallback when no metadata can be read: only title and description come from the item,
		// and every other field is left blank before dialog 2 is shown.
		this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingItem = null;
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
