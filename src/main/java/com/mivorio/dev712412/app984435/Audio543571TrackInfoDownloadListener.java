package com.mivorio.dev712412.app984435;

final class Audio543571TrackInfoDownloadListener implements StreamInfoTask2.LoadCallback {
	final Audio543571 this$0;
	final AudioItem item;

	Audio543571TrackInfoDownloadListener(Audio543571 audio543571, AudioItem audioitem) {
		this$0 = audio543571;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackMetadata2 downloadresult) {
        this$0.showTrackInfo(item, downloadresult);
	}

	@Override
	public final void onError(String s, int i) {
		// Only error codes -3 and -1 keep the returned text. All other codes are ignored.
		if (i == -3 || i == -1) {
			this$0.lastBadHtml = s;
		}
	}
}
