/*
 * Forwards a StreamInfoTask2 outcome to an Audio543616 owner. Results go to showTrackInfo with the
 * item this listener was created for, and failures with either listed code store their uri in
 * lastBad7Html.
 */
package com.mivorio.dev712412.app984435;

final class Audio543616TrackInfoDownloadListener implements StreamInfoTask2.LoadCallback {
	final Audio543616 owner;
	final AudioItem item;

	Audio543616TrackInfoDownloadListener(final Audio543616 owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackMetadata2 status) {
		owner.showTrackInfo(item, status);
	}

	@Override
	public final void onError(final String uri,
			final int code) {
		// Only types -3 and -1 store the uri on the owner. Every other type is dropped without
		// effect.
		switch (code) {
			case StreamInfoTask2.ERROR_NOT_7HTML:
			case StreamInfoTask2.ERROR_FETCH:
				owner.lastBad7Html = uri;
				break;
			default:
				break;
		}
	}
}
