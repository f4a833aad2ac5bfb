/*
 * Forwards a StreamInfoTask2 result for the item it was built with to Audio543590.showTrackInfo.
 */
package com.mivorio.dev712412.app984435;

/**
 * Keeps the failure response only for error codes -3 and -1. Other failures leave
 * lastBadTrackInfoHtml unchanged.
 */
final class Audio543590TrackInfoDownloadListener implements StreamInfoTask2.LoadCallback {
	final Audio543590 audio;
	final AudioItem item;

	Audio543590TrackInfoDownloadListener(Audio543590 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata2 status) {
		// The item comes from the constructor, so each listener serves exactly one request.
		audio.showTrackInfo(item, status);
	}

	@Override
	public final void onError(String uri, int code) {
		if ((code == StreamInfoTask2.ERROR_NOT_7HTML) || (code == StreamInfoTask2.ERROR_FETCH)) {
			audio.lastBadTrackInfoHtml = uri;
		}
	}
}
