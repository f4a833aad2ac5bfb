package com.mivorio.dev712412.app984435;

import com.mivorio.dev712412.app984435.StreamInfoTask2.LoadCallback;

final class Audio543607TrackInfoDownloadListener implements LoadCallback
{
    final Audio543607 owner;
    final AudioItem item;

    Audio543607TrackInfoDownloadListener(Audio543607 audio543607, AudioItem audioitem)
    {
        owner = audio543607;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata2 metadata)
    {
        // Hands the result to the owner for the item this callback was created for.
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 record the message. Other error codes are ignored.
        if(i == -3 || i == -1)
        {
            owner.lastBad7Html = s;
        }
    }
}
