package com.mivorio.dev712412.app984435;

/**
 * Track info callback bound to one item. Results are shown for that item.
 */
final class Audio543559TrackInfoDownloadListener implements StreamInfoTask2.LoadCallback
{
    final Audio543559 owner;
    final AudioItem item;

    Audio543559TrackInfoDownloadListener(Audio543559 audio543559, AudioItem audioItem)
    {
        this.owner = audio543559;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata2 result)
    {
        this.owner.showTrackInfoDialog(this.item, result);
    }

    @Override
    public final void onError(String desc, int errorCode)
    {
        // Only error codes -3 and -1 keep the description as lastBadHtml. Other errors are
        // ignored.
        if (errorCode == -3 || errorCode == -1)
            this.owner.lastBadHtml = desc;
    }
}
