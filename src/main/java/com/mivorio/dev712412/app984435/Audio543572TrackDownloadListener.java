/*
 * Callback for the stream-info lookup that Audio543572 starts for one item. A result is forwarded
 * to outer.showTrackInfo with that item, and only the two fetch-failure codes record the uri in
 * outer.lastBad7Html.
 */
package com.mivorio.dev712412.app984435;

/**
 * Passes download results for one item to the activity and keeps status messages only for resId -3
 * or -1.
 */
final class Audio543572TrackDownloadListener implements StreamInfoTask2.LoadCallback {

	final Audio543572 outer;
	final AudioItem item;

	Audio543572TrackDownloadListener(
		final Audio543572 audio,
		final AudioItem audioItem
	) {

		outer = audio;

		item = audioItem;

	}

	@Override
	public final void onResult(
		final TrackMetadata2 status
	) {

		outer.showTrackInfo(item, status);

	}

	@Override
	public final void onError(
		final String uri,
		final int code
	) {

		if (
			(code == StreamInfoTask2.ERROR_NOT_7HTML) ||
			(code == StreamInfoTask2.ERROR_FETCH)
		) {

			outer.lastBad7Html = uri;

		}

	}

}
