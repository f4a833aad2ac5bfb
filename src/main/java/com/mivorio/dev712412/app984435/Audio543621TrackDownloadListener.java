/*
 * Passes the outcome of one stream-info lookup to its Audio543621: results go to
 * handleDownloadResult, and selected failures go into lastBadHtml.
 */
package com.mivorio.dev712412.app984435;

final class Audio543621TrackDownloadListener implements StreamInfoTask2.LoadCallback {
	final Audio543621 audio;
	final AudioItem item;
	
	Audio543621TrackDownloadListener(Audio543621 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onResult(TrackMetadata2 status) {
		// Each listener is bound to the item it was created for, so results reach the handler with
		// that item.
		audio.handleDownloadResult(item, status);
	}
	@Override
	public final void onError(String uri, int code) {
		// Only codes -3 and -1 record the uri.
		if (code == StreamInfoTask2.ERROR_NOT_7HTML || code == StreamInfoTask2.ERROR_FETCH) {
			// Each qualifying failure overwrites the field, so only the latest failing uri is
			// kept.
			audio.lastBadHtml = uri;
		}
	}
	
}
