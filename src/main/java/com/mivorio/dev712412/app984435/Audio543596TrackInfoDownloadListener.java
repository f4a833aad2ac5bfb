/*
 * Forwards the outcome of a StreamInfoTask2 load to an Audio543596 screen for the item fixed at
 * construction. A result goes straight to showTrackInfo, and an error can only record the failing
 * URI.
 */
package com.mivorio.dev712412.app984435;

/**
 * Receives stream information for a track
 * 
 */
final class Audio543596TrackInfoDownloadListener implements StreamInfoTask2.LoadCallback {
	final Audio543596 audio;
	final AudioItem item;

	Audio543596TrackInfoDownloadListener(Audio543596 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata2 status) {
		// The item passed on is always the one captured when this listener was built.
		this.audio.showTrackInfo(this.item,
				status);
	}

	@Override
	public final void onError(String uri, int code) {
		// Only error codes -3 and -1 record the URL in lastInvalidHtml; other failures are
		// ignored.
		if (code == StreamInfoTask2.ERROR_NOT_7HTML || code == StreamInfoTask2.ERROR_FETCH)
			this.audio.lastInvalidHtml = uri;
	}
}
