/*
 * Passes the outcome of a StreamInfoTask2 lookup for one AudioItem back to its Audio543563 owner:
 * a result opens the owner's track-info dialog for that item, and some error codes record the
 * failing uri on the owner.
 */
package com.mivorio.dev712412.app984435;

final class Audio543563TrackDownloadListener implements StreamInfoTask2.LoadCallback {
	final Audio543563 owner;
	final AudioItem item;

	Audio543563TrackDownloadListener(final Audio543563 audio, final AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata2 status) {
		owner.showTrackInfoDialog(item, status);
	}

	@Override
	public final void onError(String uri, int code) {
		// Only codes -3 and -1 record the uri on the owner. Other codes are ignored.
		if (code == StreamInfoTask2.ERROR_NOT_7HTML ||
			code == StreamInfoTask2.ERROR_FETCH)
		{
			owner.lastBadHtml = uri;
		}
	}
}
