/*
 * Passes a stream info lookup's outcome for one audio item back to its Audio543604 activity. A
 * result goes to showTrackInfoEtc together with the item captured at construction. An error at
 * most stores the failing URL in lastBadHtml.
 */
package com.mivorio.dev712412.app984435;

final class Audio543604TrackInfoDownloadListener implements StreamInfoTask2.LoadCallback {
    final AudioItem item;
    final Audio543604 owner;
    Audio543604TrackInfoDownloadListener(final Audio543604 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(final TrackMetadata2 status) {
        this.owner.showTrackInfoEtc(this.item, status);
    }
    @Override
    public final void onError(final String uri, final int code) {
            // Only codes -3 and -1 record the URL. Any other error code is ignored, and no track
            // info is shown.
            if (code == StreamInfoTask2.ERROR_NOT_7HTML || code == StreamInfoTask2.ERROR_FETCH) {
            this.owner.lastBadHtml = uri;
        }
    }
}
