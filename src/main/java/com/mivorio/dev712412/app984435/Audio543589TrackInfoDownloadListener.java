/*
 * Forwards the outcome of a StreamInfoTask2 lookup for one AudioItem back to its Audio543589
 * screen. A result goes to showTrackInfo together with the item stored at construction. An error
 * changes only lastInvalidHtml, and only for the two listed codes. Nothing else on the screen is
 * touched.
 */
package com.mivorio.dev712412.app984435;

/**
 * Receives the download result used to show track info for one item.
 */
final class Audio543589TrackInfoDownloadListener implements StreamInfoTask2.LoadCallback {

    Audio543589TrackInfoDownloadListener(Audio543589 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    final Audio543589 outer;
    final AudioItem item;

    @Override // com.mivorio.dev712412.app984435.StreamInfoTask2.LoadCallback#onResult(com.mivorio.dev712412.app984435.TrackMetadata2)
    public final void onResult(TrackMetadata2 status) {
        // The item captured at construction, not anything inside the result, tells the screen
        // which row the info belongs to.
        outer.showTrackInfo(item, status);
    }

    @Override // com.mivorio.dev712412.app984435.StreamInfoTask2.LoadCallback#onError(java.lang.String, int)
    public final void onError(String uri, int code) {
        // Remember the URL that failed with one of these error codes.
        if (code == StreamInfoTask2.ERROR_NOT_7HTML || code == StreamInfoTask2.ERROR_FETCH) {
            outer.lastInvalidHtml = uri;
        }
    }
}
