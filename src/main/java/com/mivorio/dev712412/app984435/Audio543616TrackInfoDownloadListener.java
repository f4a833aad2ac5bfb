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
	public final void onResult(final TrackMetadata2 metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(final String errorCodeOrMessage,
			final int errorType) {
		// Only types -3 and -1 store the message on the owner. Every other type is dropped without
		// effect.
		switch (errorType) {
			case StreamInfoTask2.ERROR_NOT_7HTML:
			case StreamInfoTask2.ERROR_FETCH:
				owner.lastBad7Html = errorCodeOrMessage;
				break;
			default:
				break;
		}
	}
}
