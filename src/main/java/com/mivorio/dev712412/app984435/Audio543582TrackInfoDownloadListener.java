/*
 * Forwards a StreamInfoTask2 load for one AudioItem to Audio543582. The status goes to
 * showTrackInfo together with the stored item. ERROR_NOT_7HTML and ERROR_FETCH errors save the uri
 * in lastBadHtml.
 */
package com.mivorio.dev712412.app984435;

final class Audio543582TrackInfoDownloadListener implements StreamInfoTask2.LoadCallback {

	Audio543582TrackInfoDownloadListener(final Audio543582 audio,
			final AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}
	
	final AudioItem item;
	final Audio543582 outer;

	@Override
	public final void onResult(TrackMetadata2 status) {
		outer.showTrackInfo(item, status);
	}

	@Override
	public final void onError(String uri, int code) {
		// Only codes -3 and -1 keep the uri; any other code is ignored.
		if (code == StreamInfoTask2.ERROR_NOT_7HTML || code == StreamInfoTask2.ERROR_FETCH)
			outer.lastBadHtml = uri;
	}
}
