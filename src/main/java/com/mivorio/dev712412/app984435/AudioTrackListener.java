/*
 * A load callback that passes a result to owner.showTrackInfo together with the item. On
 * ERROR_NOT_7HTML or ERROR_FETCH it records the failing URI in lastBadHtml, and it ignores any
 * other code.
 */
package com.mivorio.dev712412.app984435;

final class AudioTrackListener implements StreamInfoTask2.LoadCallback {
    final Audio543573 owner;
    final AudioItem item;

    AudioTrackListener(Audio543573 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata2 status) {
        owner.showTrackInfo(item, status);
    }

    @Override
    public final void onError(String uri, int code) {
        if (code == StreamInfoTask2.ERROR_NOT_7HTML || code == StreamInfoTask2.ERROR_FETCH) {
            owner.lastBadHtml = uri;
        }
    }
}
