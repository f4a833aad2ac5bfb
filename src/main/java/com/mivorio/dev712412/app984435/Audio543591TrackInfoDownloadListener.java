package com.mivorio.dev712412.app984435;

/**
 * Passes the stream-info result for one track to the owning screen.
 */
final class Audio543591TrackInfoDownloadListener implements StreamInfoTask2.LoadCallback {
	final Audio543591 owner;
	final AudioItem item;
	Audio543591TrackInfoDownloadListener(Audio543591 parent, AudioItem trackItem) { owner = parent; item = trackItem; }
	@Override
	public final void onResult(final TrackMetadata2 info) {
		owner.showTrackInfoDialog(item, info);
	}
	@Override
	public final void onError(String html, int errorType) {
		// keep the HTML for these error types
		if (errorType == StreamInfoTask2.ERROR_NOT_7HTML || errorType == StreamInfoTask2.ERROR_FETCH)
			owner.lastBadHtml = html;
	}
}
