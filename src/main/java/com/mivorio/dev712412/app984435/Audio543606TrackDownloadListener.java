/*
 * Bridges a stream-info load back to Audio543606: results reach its download handler with the
 * stored item, and fetch or not-HTML failures leave the failing uri in lastBadHtml.
 */
package com.mivorio.dev712412.app984435;

final class Audio543606TrackDownloadListener implements StreamInfoTask2.LoadCallback {

	final Audio543606 audio;

	final AudioItem item;

	Audio543606TrackDownloadListener(Audio543606 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata2 status) {
		// Passes the item given at construction, so the handler knows which item this result
		// belongs to.
		audio.handleDownloadResult(item, status);
	}

	@Override
	public final void onError(String uri, int code) {
		// Only error codes -3 and -1 record the failing tag on audio. Any other code is ignored.
		switch (code) {
		case StreamInfoTask2.ERROR_NOT_7HTML:
			audio.lastBadHtml = uri;
			break;
		case StreamInfoTask2.ERROR_FETCH:
			audio.lastBadHtml = uri;
			break;
		}
	}
}
