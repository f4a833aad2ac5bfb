/*
 * Receives the outcome of a stream-info lookup for one AudioItem on behalf of the Audio543593
 * screen. A result is passed with the item to showTrackInfo. An error only stores the failing uri
 * in lastBad7Html, and only for the two fetch-related codes.
 */
package com.mivorio.dev712412.app984435;

final class Audio543593TrackDownloadListener implements StreamInfoTask2.LoadCallback {
    final Audio543593 activity;
    final AudioItem item;

    Audio543593TrackDownloadListener(Audio543593 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata2 status) {
        this.activity.showTrackInfo(this.item, status);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only codes -3 and -1 store the text in lastBad7Html. Every other code is ignored.
        if (code == StreamInfoTask2.ERROR_NOT_7HTML || code == StreamInfoTask2.ERROR_FETCH) {
            this.activity.lastBad7Html = uri;
        }
    }
}
