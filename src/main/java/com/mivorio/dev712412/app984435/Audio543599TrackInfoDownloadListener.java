/*
 * Forwards the outcome of a StreamInfoTask2 lookup for one AudioItem to the Audio543599 given at
 * construction. A result goes to showTrackInfo with that item, and the two named error codes store
 * the failing uri in lastInvalidHtml.
 */
package com.mivorio.dev712412.app984435;

final class Audio543599TrackInfoDownloadListener implements StreamInfoTask2.LoadCallback {
	private final Audio543599 audio;
	private final AudioItem item;
	
	Audio543599TrackInfoDownloadListener(Audio543599 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackMetadata2 status) {
		audio.showTrackInfo(this.item, status);
	}

	@Override
	public final void onError(String uri, int code) {
		// Only codes -3 and -1 record the path. Any other error code is ignored, and nothing is
		// shown to the user.
		switch(code) {
		case StreamInfoTask2.ERROR_NOT_7HTML:
		case StreamInfoTask2.ERROR_FETCH:
			// Remember the file path of the failed download
			audio.lastInvalidHtml = uri;
			break;
		}
	}
}
