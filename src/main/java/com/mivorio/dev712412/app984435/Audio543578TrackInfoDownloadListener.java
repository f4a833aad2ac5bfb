/*
 * Receives the outcome of a StreamInfoTask2 fetch for one item. A result goes, together with that
 * item, to audio.showTrackInfo. The two listed error codes record the failing URI in
 * audio.lastBad7Html.
 */
package com.mivorio.dev712412.app984435;

final class Audio543578TrackInfoDownloadListener implements StreamInfoTask2.LoadCallback {
    final Audio543578 audio;
    final AudioItem item;

    Audio543578TrackInfoDownloadListener(Audio543578 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata2 status) {
        audio.showTrackInfo(item, status);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only codes -3 and -1 keep the uri. Any other error code is ignored.
        if (code == StreamInfoTask2.ERROR_NOT_7HTML || code == StreamInfoTask2.ERROR_FETCH) {
            audio.lastBad7Html = uri;
        }
    }
}
