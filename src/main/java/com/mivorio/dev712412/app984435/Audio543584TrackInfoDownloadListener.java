/*
 * Forwards a StreamInfoTask2 load for one AudioItem to the Audio543584 owner. A result goes to
 * showTrackInfo along with the stored item. Only ERROR_NOT_7HTML and ERROR_FETCH errors change
 * state, by saving the uri in lastBadHtml.
 */
package com.mivorio.dev712412.app984435;

final class Audio543584TrackInfoDownloadListener implements StreamInfoTask2.LoadCallback {
    final Audio543584 owner;
    final AudioItem item;

    Audio543584TrackInfoDownloadListener(final Audio543584 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackMetadata2 status) {
        // The item is supplied from the constructor, since the callback gives only the status.
        owner.showTrackInfo(item, status);
    }

    @Override
    public final void onError(final String uri, final int code) {
        // Only codes -3 and -1 record the URL. All other codes are ignored.
        if (code == StreamInfoTask2.ERROR_NOT_7HTML || code == StreamInfoTask2.ERROR_FETCH) {
            owner.lastBadHtml = uri;
        }
    }
}
