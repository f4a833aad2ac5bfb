/*
 * Load callback that binds one AudioItem to an Audio543607 lookup. A result goes to
 * owner.showTrackInfo together with that item. An error changes only owner.lastBad7Html, and only
 * for ERROR_NOT_7HTML or ERROR_FETCH, so other failures leave the last recorded uri in place.
 */
package com.mivorio.dev712412.app984435;

import com.mivorio.dev712412.app984435.StreamInfoTask2.LoadCallback;

final class Audio543607TrackInfoDownloadListener implements LoadCallback
{
    final Audio543607 owner;
    final AudioItem item;

    Audio543607TrackInfoDownloadListener(Audio543607 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata2 status)
    {
        // Hands the result to the owner for the item this callback was created for.
        owner.showTrackInfo(item, status);
    }

    @Override
    public final void onError(String uri, int code)
    {
        // Only codes -3 and -1 record the uri. Other error codes are ignored.
        if(code == StreamInfoTask2.ERROR_NOT_7HTML || code == StreamInfoTask2.ERROR_FETCH)
        {
            owner.lastBad7Html = uri;
        }
    }
}
