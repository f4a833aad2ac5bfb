/*
 * Routes the outcome of a StreamInfoTask2 fetch for one AudioItem back to Audio543618. A result
 * goes to showTrackInfo together with the item, and an error only records the failing URI without
 * opening any dialog.
 */
package com.mivorio.dev712412.app984435;

final class Audio543618TrackDownloadListener implements StreamInfoTask2.LoadCallback {
	final Audio543618 activity;
	private final AudioItem item;

	Audio543618TrackDownloadListener(Audio543618 audio543618, AudioItem item) {
		activity = audio543618;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata2 status) {
		activity.showTrackInfo(item, status);
	}

	/**
	 * Only network errors -3 and -1 keep the returned HTML; other codes are dropped silently.
	 */
	@Override
	public final void onError(String uri, int code) {
		if (code == StreamInfoTask2.ERROR_NOT_7HTML
		    || code == StreamInfoTask2.ERROR_FETCH) {
			activity.lastBadTrackInfoHtml = uri;
		}
	}
}
