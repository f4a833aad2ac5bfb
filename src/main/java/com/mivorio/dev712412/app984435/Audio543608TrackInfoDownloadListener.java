package com.mivorio.dev712412.app984435;

final class Audio543608TrackInfoDownloadListener
			implements StreamInfoTask2.LoadCallback {

	final AudioItem item;
	final Audio543608 this$0;
	Audio543608TrackInfoDownloadListener(Audio543608 audio543608, AudioItem audio) {
		this$0 = audio543608;
		item = audio;
	}

	@Override
	public final void onError(String responseContent, int responseCode) {
		// Only codes -3 and -1 keep the response body; all other codes are ignored.
		if (responseCode == -3 || responseCode == -1) {
			this$0.lastBad7Html = responseContent;
		}
	}

	@Override
	public final void onResult(TrackMetadata2 result) {
		// Runs for every completion, whatever status came before.
		this$0.showTrackInfo(item, result);
	}
}
