/*
 * Carries the result of a stream-info lookup for one track. A result goes to showTrackInfo
 * together with that track. An ERROR_NOT_7HTML or ERROR_FETCH error stores the failing uri in the
 * activity's lastBadHtml.
 */
package com.mivorio.dev712412.app984435;

/**
 * Each listener is bound to one item, which is passed along with the download result.
 */
final class Audio543600TrackInfoDownloadListener implements StreamInfoTask2.LoadCallback {
	final Audio543600 audio;
	final AudioItem item;
	
	Audio543600TrackInfoDownloadListener(Audio543600 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackMetadata2 status) {
		// The item bound at construction travels with the status, so showTrackInfo knows which
		// track the result belongs to.
		audio.showTrackInfo(item, status);
	}
	
	@Override
	public final void onError(String uri, int code) {
		// Remember the URL for error codes -3 and -1
		if (code == StreamInfoTask2.ERROR_NOT_7HTML || code == StreamInfoTask2.ERROR_FETCH) {
			// Other error codes leave lastBadHtml unchanged, so it keeps the last URL stored.
			audio.lastBadHtml = uri;
		}
	}
}
