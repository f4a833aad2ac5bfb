/*
 * Bridges a live-stream info fetch to its Audio543562 owner for one item: a result goes to
 * showTrackInfo, and an error may record the failing URI in lastBad7Html.
 */
package com.mivorio.dev712412.app984435;

final class Audio543562TrackDownloadListener implements StreamInfoTask2.LoadCallback {
	final Audio543562 audio;
	final AudioItem item;

	Audio543562TrackDownloadListener(Audio543562 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata2 status) {
		audio.showTrackInfo(item, status);
	}

	@Override
	public final void onError(String uri, int code) { 
		// Only codes -3 and -1 keep their uri. Every other code leaves lastBad7Html as it
		// was.
		if (code == StreamInfoTask2.ERROR_NOT_7HTML || code == StreamInfoTask2.ERROR_FETCH) {
			audio.lastBad7Html = uri;
		}
	}
}
