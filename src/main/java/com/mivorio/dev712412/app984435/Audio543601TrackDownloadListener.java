package com.mivorio.dev712412.app984435;

final class Audio543601TrackDownloadListener implements StreamInfoTask2.LoadCallback  {
	final Audio543601 outer;
	final AudioItem item;
	Audio543601TrackDownloadListener(Audio543601 audio, AudioItem item) {
		outer = audio;
        this.item = item;
	}

    @Override
    public final void onError(final String url, final int status) {
        // Only status values -3 and -1 record the URL; all other values leave lastDownloadUrl as
        // it was.
        if (status == StreamInfoTask2.ERROR_NOT_7HTML || status == StreamInfoTask2.ERROR_FETCH) {
            outer.lastDownloadUrl = url;
        }
    }

    @Override
    public final void onResult(TrackMetadata2 result) {
        outer.showTrackInfo(item, result);
    }
}
