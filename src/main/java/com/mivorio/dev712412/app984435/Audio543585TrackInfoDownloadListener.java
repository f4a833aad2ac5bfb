/*
 * Receives the outcome of a StreamInfoTask2 lookup for one AudioItem on behalf of Audio543585. A
 * result goes with that item to showTrackInfoDialog, and a failure with one of two codes stores
 * the uri in lastBad7Html. The owner and the item are fixed when the listener is made.
 */
package com.mivorio.dev712412.app984435;

/**
 * Shows track info on a successful download. On failure, it records only certain URLs.
 */
final class Audio543585TrackInfoDownloadListener implements StreamInfoTask2.LoadCallback
{

    final Audio543585 owner;
    final AudioItem item;

    Audio543585TrackInfoDownloadListener(Audio543585 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata2 status)
    {
        owner.showTrackInfoDialog(item, status);
    }

    @Override
    public final void onError(String uri, int code)
    {
        // Only status codes -3 and -1 record the URL; all other failure codes are ignored.
        if (code == StreamInfoTask2.ERROR_NOT_7HTML || code == StreamInfoTask2.ERROR_FETCH)
            owner.lastBad7Html = uri;
    }
}
