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
    public final void onResult(final TrackMetadata2 trackMetadata2) {
        audio.showTrackInfoDialog(item, trackMetadata2);
    }

    @Override
    public final void onError(final String lastBadTrackInfoHtml, final int n) {
        // Only codes -3 and -1 record the returned HTML; all other failure codes are ignored.
        if (n == StreamInfoTask2.ERROR_NOT_7HTML || n == StreamInfoTask2.ERROR_FETCH) {
            audio.lastBadTrackInfoHtml = lastBadTrackInfoHtml;
        }
    }
}
