/*
 * Load callback for Audio543610 lookups. onResult hands the result and the bound item to
 * owner.showTrackInfo. onError stores the failing uri in owner.lastBad7Html only for
 * ERROR_NOT_7HTML and ERROR_FETCH, so other failures leave the previously recorded uri in place.
 */
package com.mivorio.dev712412.app984435;

/**
 * Load callback bound to one AudioItem; loaded info is passed on together with that item.
 */
final class Audio543610TrackInfoDownloadListener implements StreamInfoTask2.LoadCallback {

    final com.mivorio.dev712412.app984435.Audio543610 owner;
    final com.mivorio.dev712412.app984435.AudioItem item;

    Audio543610TrackInfoDownloadListener(com.mivorio.dev712412.app984435.Audio543610 owner, com.mivorio.dev712412.app984435.AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata2 status) {
        owner.showTrackInfo(item, status);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only error codes -3 and -1 keep the uri in lastBad7Html; other codes are ignored.
        if (code == StreamInfoTask2.ERROR_NOT_7HTML || code == StreamInfoTask2.ERROR_FETCH) {
            owner.lastBad7Html = uri;
        }
    }
}
