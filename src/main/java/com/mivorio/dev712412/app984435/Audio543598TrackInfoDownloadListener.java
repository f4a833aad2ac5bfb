/*
 * Receives the outcome of a StreamInfoTask2 fetch for one item. A result goes with the stored item
 * to the owner's showTrackInfo, and two error codes record the failing uri in the owner's
 * lastInvalidHtml.
 */
package com.mivorio.dev712412.app984435;

final class Audio543598TrackInfoDownloadListener implements StreamInfoTask2.LoadCallback
{
    final Audio543598 owner;
    final AudioItem item;

    Audio543598TrackInfoDownloadListener(Audio543598 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata2 status)
    {
        owner.showTrackInfo(item, status);
    }

    @Override
    public final void onError(String uri, int code)
    {
        // Only codes -3 and -1 keep the uri. Every other error code is ignored.
        if (code == StreamInfoTask2.ERROR_NOT_7HTML || code == StreamInfoTask2.ERROR_FETCH) {
            owner.lastInvalidHtml = uri;
        }
    }
}
