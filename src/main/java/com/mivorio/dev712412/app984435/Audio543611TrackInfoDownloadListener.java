/*
 * Load callback for one item of an Audio543611 lookup. A result goes to outer.showTrackInfo with
 * that item. An error changes outer.lastBad7Html only for ERROR_NOT_7HTML or ERROR_FETCH and
 * otherwise leaves it alone.
 */
package com.mivorio.dev712412.app984435;

/**
 * Stores the URL of a download reporting result code -3 or -1 in lastBad7Html; other codes are
 * ignored.
 */
final class Audio543611TrackInfoDownloadListener implements StreamInfoTask2.LoadCallback {

    final Audio543611 outer;
    final AudioItem item;

    Audio543611TrackInfoDownloadListener(final Audio543611 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackMetadata2 status) {
        outer.showTrackInfo(item, status);
    }

    @Override
    public final void onError(final String uri, final int code) {
        if (code == StreamInfoTask2.ERROR_NOT_7HTML || code == StreamInfoTask2.ERROR_FETCH) {
            outer.lastBad7Html = uri;
        }
    }

}
