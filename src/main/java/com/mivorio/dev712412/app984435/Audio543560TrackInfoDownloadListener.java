/*
 * Passes one StreamInfoTask2 outcome to Audio543560. A result goes to showTrackInfo with the item
 * fixed at construction, and a failure can only record the URI, never show anything.
 */
package com.mivorio.dev712412.app984435;

final class Audio543560TrackInfoDownloadListener  implements StreamInfoTask2.LoadCallback {
    final AudioItem item;

    Audio543560TrackInfoDownloadListener(Audio543560 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    final Audio543560 outer;

    @Override
    public final void onError(String uri, int code) {
        // Only error codes -3 and -1 keep the uri in lastBadHtml; other codes are dropped.
        if (code == StreamInfoTask2.ERROR_NOT_7HTML || code == StreamInfoTask2.ERROR_FETCH) {
            outer.lastBadHtml = uri;
        }
    }

    @Override
    public final void onResult(TrackMetadata2 status) {
        outer.showTrackInfo(item, status);
    }
}
