/*
 * Passes the outcome of one track-info load to the owning Audio543556. A result is shown for the
 * stored item, while a failure only records its uri in lastBadHtml.
 */
package com.mivorio.dev712412.app984435;

/**
 * Download listener for one item; the result is passed to the owning Audio543556.
 */
final class Audio543556TrackInfoDownloadListener implements StreamInfoTask2.LoadCallback {
    final Audio543556 audio;
	final AudioItem item;

    Audio543556TrackInfoDownloadListener(Audio543556 audio, AudioItem item) {
        this.audio = audio;
		this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata2 status) {
        audio.showTrackInfo(item, status);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only codes -3 and -1 record the uri.
        if (code == StreamInfoTask2.ERROR_NOT_7HTML || code == StreamInfoTask2.ERROR_FETCH) {
            // Any other error code leaves the audio's state untouched.
            audio.lastBadHtml = uri;
        }
    }
}
