/*
 * Callback for a StreamInfoTask2 lookup of one AudioItem: a result goes with that item to the
 * activity's showTrackInfo, and two error codes store the uri in lastBadHtml.
 */
package com.mivorio.dev712412.app984435;

final class Audio543575DownloadListener implements StreamInfoTask2.LoadCallback {
	final Audio543575 outer;
	final AudioItem item;
	Audio543575DownloadListener(Audio543575 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}
	@Override
	public final void onResult(TrackMetadata2 status) {
		outer.showTrackInfo(item, status);
	}
	@Override
	public final void onError(String uri, int code) {
		// Only result codes -3 and -1 store the uri; other codes are ignored.
		if (code == StreamInfoTask2.ERROR_NOT_7HTML || code == StreamInfoTask2.ERROR_FETCH) {
			outer.lastBadHtml = uri;
		}
	}
}
