/*
 * Receives the outcome of a StreamInfoTask2 lookup for one AudioItem on behalf of Audio543588.
 * Results go with the item to showTrackInfo, and two failure codes store the uri in
 * lastInvalidHtml.
 */
package com.mivorio.dev712412.app984435;

/**
 * Listen for download events for track info.
 */
final class Audio543588TrackInfoDownloadListener implements StreamInfoTask2.LoadCallback {

	final Audio543588 outer;
	final AudioItem item;

	Audio543588TrackInfoDownloadListener(Audio543588 activity, AudioItem item) {
		
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata2 status) {
		outer.showTrackInfo(item, status);
	}

	@Override
	public final void onError(String uri, int code) {
		// Only codes -3 and -1 record the URL. Other errors are ignored.
		if (code == StreamInfoTask2.ERROR_NOT_7HTML 
				|| code == StreamInfoTask2.ERROR_FETCH) {
			outer.lastInvalidHtml = uri;
		}
	}
};
