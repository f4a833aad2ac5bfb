package com.mivorio.dev712412.app984435;

final class Audio543608TrackInfoFallbackRunnable
			implements Runnable {

	final AudioItem item;
	final Audio543608 this$0;
	Audio543608TrackInfoFallbackRunnable(Audio543608 audio543608, AudioItem audio) {
		this$0 = audio543608;
		item = audio;
	}

	@Override
	public final void run() {
		// Used when track info cannot come from metadata. Only the title and description are
		// filled.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		// Here the pending item is cleared before the fields are set, unlike the metadata path.
		this$0.pendingTrackInfoItem = null;
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		// The label tells this path apart in analytics.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
