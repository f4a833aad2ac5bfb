package com.mivorio.dev712412.app984435;

final class Audio543618TrackDownloadListener implements StreamInfoTask2.LoadCallback {
	final Audio543618 activity;
	private final AudioItem item;

	Audio543618TrackDownloadListener(Audio543618 audio543618, AudioItem item) {
		activity = audio543618;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata2 result) {
		activity.showTrackInfo(item, result);
	}

	/**
	 * Only network errors -3 and -1 keep the returned HTML; other codes are dropped silently.
	 */
	@Override
	public final void onError(String html, int networkError) {
		if (networkError == StreamInfoTask2.ERROR_NOT_7HTML
		    || networkError == StreamInfoTask2.ERROR_FETCH) {
			activity.lastBadTrackInfoHtml = html;
		}
	}
}
