/*
 * Ends an Audio543609 lookup. onResult forwards the result with the bound item to
 * owner.showTrackInfo. onError writes the uri to owner.lastBadHtml only for ERROR_NOT_7HTML or
 * ERROR_FETCH, and both of its branches return at once, so that assignment is all it ever does.
 */
package com.mivorio.dev712412.app984435;

/**
 * Download callback bound to one AudioItem. A finished download is passed to Audio543609 together
 * with that item.
 */
final class Audio543609TrackInfoDownloadListener
    implements StreamInfoTask2.LoadCallback
{

    final Audio543609 owner;
    final AudioItem item;
    Audio543609TrackInfoDownloadListener(Audio543609 owner, AudioItem item)
    {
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
        // Only codes -3 and -1 keep the uri in lastBadHtml. Other codes leave the previous
        // value unchanged.
        if (code != StreamInfoTask2.ERROR_NOT_7HTML && code != StreamInfoTask2.ERROR_FETCH)
        {
            return;
        } else
        {
            owner.lastBadHtml = uri;
            return;
        }
    }
}
