/*
 * Relays a StreamInfoTask2 load for one AudioItem to Audio543581. Results go to showTrackInfo with
 * the stored item. ERROR_NOT_7HTML and ERROR_FETCH errors save the uri in lastBadHtml.
 */
package com.mivorio.dev712412.app984435;

final class Audio543581TrackInfoDownloadListener implements StreamInfoTask2.LoadCallback {
	final Audio543581 audio;
	final AudioItem item;
	Audio543581TrackInfoDownloadListener(Audio543581 audio, AudioItem item) {
		this.audio = audio; this.item = item;
	}

	@Override
	public final void onResult(final TrackMetadata2 status) {
		// The item comes from the constructor, because the callback itself carries only the
		// status.
		audio.showTrackInfo(this.item, status);
	}

	@Override
	public final void onError(final String uri,
								 final int code) {
		// Only codes -3 and -1 record the URL in lastBadHtml. Other codes are ignored.
		if (code == StreamInfoTask2.ERROR_NOT_7HTML || code == StreamInfoTask2.ERROR_FETCH) {
			audio.lastBadHtml = uri;
		}
	}
}
