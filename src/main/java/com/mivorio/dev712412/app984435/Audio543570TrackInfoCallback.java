/*
 * Receives the outcome of one stream-info lookup for a single item. A result goes straight to the
 * owner's showTrackInfo. Two specific error codes record the uri in the owner's lastBadHtml.
 */
package com.mivorio.dev712412.app984435;

final class Audio543570TrackInfoCallback implements StreamInfoTask2.LoadCallback {

	/**
	 * Both fields are set once at construction, so each callback instance serves exactly one owner
	 * and one item.
	 */
	final Audio543570 owner;
	final AudioItem item;

	Audio543570TrackInfoCallback(Audio543570 v, AudioItem i) {
		owner = v;
		item = i;
	}

	/**
	 * Passes the download result straight to the owner to display.
	 */
	@Override
	public final void onResult(TrackMetadata2 status) {
		owner.showTrackInfo(item, status);
	}
	
	/**
	 * For other status codes lastBadHtml keeps its previous value.
	 */
	@Override
	public final void onError(String uri, int code) {
		// only these two status codes keep the received text
		if ((code == StreamInfoTask2.ERROR_NOT_7HTML)
				|| (code == StreamInfoTask2.ERROR_FETCH)) {
			owner.lastBadHtml = uri;
		}
	}
}
