package com.mivorio.dev712412.app984435;

final class Audio543584TrackInfoDownloadListener implements StreamInfoTask2.LoadCallback {
    final Audio543584 owner;
    final AudioItem item;

    Audio543584TrackInfoDownloadListener(final Audio543584 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackMetadata2 downloadResult) {
        owner.showTrackInfo(item, downloadResult);
    }

    @Override
    public final void onError(final String url, final int result) {
        // Only results -3 and -1 record the URL. All other results are ignored.
        if (result == -3 || result == -1) {
            owner.lastBadInfoUrl = url;
        }
    }
}
