/*
 * Forwards a StreamInfoTask2 lookup for an Audio543620 activity. onResult passes the captured item
 * and the metadata to showTrackInfo, and onError keeps the uri in lastBad7Html only for two error
 * codes.
 */
package com.mivorio.dev712412.app984435;

final class Audio543620TrackInfoDownloadListener implements StreamInfoTask2.LoadCallback {
    final Audio543620 audio;
    final AudioItem item;

    Audio543620TrackInfoDownloadListener(Audio543620 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata2 status) {
        this.audio.showTrackInfo(this.item, status);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only error codes -3 and -1 keep the uri. All other errors are dropped here.
        if (code == StreamInfoTask2.ERROR_NOT_7HTML || code == StreamInfoTask2.ERROR_FETCH) {
            this.audio.lastBad7Html = uri;
        }
    }
}
