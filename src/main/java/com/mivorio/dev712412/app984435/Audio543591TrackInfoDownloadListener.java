/*
 * Forwards a stream-info result for the stored track to Audio543591.showTrackInfoDialog. On
 * ERROR_NOT_7HTML or ERROR_FETCH it records the failing uri in lastBadHtml, and any other error
 * code is ignored.
 */
package com.mivorio.dev712412.app984435;

/**
 * Passes the stream-info result for one track to the owning screen.
 */
final class Audio543591TrackInfoDownloadListener implements StreamInfoTask2.LoadCallback {
	final Audio543591 owner;
	final AudioItem item;
	Audio543591TrackInfoDownloadListener(Audio543591 parent, AudioItem trackItem) { owner = parent; item = trackItem; }
	@Override
	public final void onResult(final TrackMetadata2 status) {
		owner.showTrackInfoDialog(item, status);
	}
	@Override
	public final void onError(String uri, int code) {
		// keep the uri for these error types
		if (code == StreamInfoTask2.ERROR_NOT_7HTML || code == StreamInfoTask2.ERROR_FETCH)
			owner.lastBadHtml = uri;
	}
}
