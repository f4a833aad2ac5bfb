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
		final TrackMetadata2 result
	) {

		outer.showTrackInfo(item, result);

	}

	@Override
	public final void onError(
		final String message,
		final int resId
	) {

		if (
			(resId == StreamInfoTask2.ERROR_NOT_7HTML) ||
			(resId == StreamInfoTask2.ERROR_FETCH)
		) {

			outer.lastBad7Html = message;

		}

	}

}
