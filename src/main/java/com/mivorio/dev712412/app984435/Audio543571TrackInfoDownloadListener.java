/*
 * Passes the outcome of one item's stream-info download back to its Audio543571 owner. A result
 * goes to showTrackInfo together with the item, and the two fetch-failure codes store the uri in
 * owner.lastBadHtml.
 */
package com.mivorio.dev712412.app984435;

final class Audio543571TrackInfoDownloadListener implements StreamInfoTask2.LoadCallback {
	final Audio543571 owner;
	final AudioItem item;

	Audio543571TrackInfoDownloadListener(Audio543571 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata2 status) {
        owner.showTrackInfo(item, status);
	}

	@Override
	public final void onError(String uri, int code) {
		// Only error codes -3 and -1 keep the uri. All other codes are ignored.
		if (code == StreamInfoTask2.ERROR_NOT_7HTML || code == StreamInfoTask2.ERROR_FETCH) {
			owner.lastBadHtml = uri;
		}
	}
}
