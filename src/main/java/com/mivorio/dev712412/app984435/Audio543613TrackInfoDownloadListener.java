/*
 * Bridges a StreamInfoTask2 lookup back to an Audio543613 screen for one item. A result goes to
 * showTrackInfo together with the stored item. The two named failure codes store the failing uri
 * in lastBadHtml, and any other code is dropped.
 */
package com.mivorio.dev712412.app984435;

final class Audio543613TrackInfoDownloadListener implements StreamInfoTask2.LoadCallback {

    Audio543613TrackInfoDownloadListener(final Audio543613 audio,
            final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    final Audio543613 audio;
    final AudioItem item;

    @Override
    public final void onResult(final TrackMetadata2 status) {
        audio.showTrackInfo(this.item, status);
    }

    @Override
    public final void onError(final String uri,
            final int code) {
        // Only codes -3 and -1 update the status message. Other codes are ignored.
        if (code == StreamInfoTask2.ERROR_NOT_7HTML || code == StreamInfoTask2.ERROR_FETCH) {
            audio.lastBadHtml = uri;
        }
    }
}
