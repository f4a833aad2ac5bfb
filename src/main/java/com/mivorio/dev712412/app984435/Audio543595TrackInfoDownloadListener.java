/*
 * Receives the outcome of a stream-info lookup for one AudioItem for the Audio543595 screen. A
 * result goes with the item to showTrackInfo, and an error may store the uri in lastInvalidHtml.
 * The listener keeps only the screen and the item it was built with.
 */
package com.mivorio.dev712412.app984435;

/**
 * Passes a downloaded track-info result to the outer screen.
 */
final class Audio543595TrackInfoDownloadListener implements StreamInfoTask2.LoadCallback {
    final Audio543595 outer;
    final AudioItem item;

    Audio543595TrackInfoDownloadListener(final Audio543595 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata2 status) {
        outer.showTrackInfo(this.item, status);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only codes -3 and -1 keep the returned HTML on the outer object. Other failures are
        // dropped here.
        if (code == StreamInfoTask2.ERROR_NOT_7HTML || code == StreamInfoTask2.ERROR_FETCH) {
            outer.lastInvalidHtml = uri;
        }
    }
}
