/*
 * Load callback tying one AudioItem to an Audio543608 lookup. Results go to owner.showTrackInfo
 * with that item, and an ERROR_NOT_7HTML or ERROR_FETCH error records its uri in
 * owner.lastBad7Html.
 */
package com.mivorio.dev712412.app984435;

final class Audio543608TrackInfoDownloadListener
			implements StreamInfoTask2.LoadCallback {

	final AudioItem item;
	final Audio543608 owner;
	Audio543608TrackInfoDownloadListener(Audio543608 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onError(String uri, int code) {
		// Only codes -3 and -1 keep the uri; all other codes are ignored.
		if (code == StreamInfoTask2.ERROR_NOT_7HTML || code == StreamInfoTask2.ERROR_FETCH) {
			owner.lastBad7Html = uri;
		}
	}

	@Override
	public final void onResult(TrackMetadata2 status) {
		// Runs for every completion, whatever error came before.
		owner.showTrackInfo(item, status);
	}
}
