/*
 * Routes one stream-info lookup back to Audio543623: onResult hands the status and the item bound
 * at construction to showTrackInfoDialog, and onError keeps the uri for two failure codes in
 * lastBadTrackInfoHtml.
 */
package com.mivorio.dev712412.app984435;

/**
 * Receives the stream-info lookup result for one track and shows the track info dialog for it.
 */
final class Audio543623TrackInfoDownloadListener implements StreamInfoTask2.LoadCallback {
    final Audio543623 audio;
    final AudioItem item;

    Audio543623TrackInfoDownloadListener(final Audio543623 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackMetadata2 status) {
        audio.showTrackInfoDialog(item, status);
    }

    @Override
    public final void onError(final String uri, final int code) {
        // Only codes -3 and -1 record the returned HTML; all other failure codes are ignored.
        if (code == StreamInfoTask2.ERROR_NOT_7HTML || code == StreamInfoTask2.ERROR_FETCH) {
            // Each qualifying failure overwrites the field, so only the latest failing uri is
            // kept.
            audio.lastBadTrackInfoHtml = uri;
        }
    }
}
