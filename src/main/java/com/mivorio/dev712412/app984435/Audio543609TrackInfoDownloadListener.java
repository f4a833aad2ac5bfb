package com.mivorio.dev712412.app984435;

/**
 * Download callback bound to one AudioItem. A finished download is passed to Audio543609 together
 * with that item.
 */
final class Audio543609TrackInfoDownloadListener
    implements StreamInfoTask2.LoadCallback
{

    final Audio543609 this$0;
    final AudioItem val$item;
    Audio543609TrackInfoDownloadListener(Audio543609 audio543609, AudioItem audioitem)
    {
        this.this$0 = audio543609;
        val$item = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata2 downloadresult)
    {
        this$0.showTrackInfo(val$item, downloadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the error text in lastBadHtml. Other codes leave the previous
        // value unchanged.
        if (i != -3 && i != -1)
        {
            return;
        } else
        {
            this$0.lastBadHtml = s;
            return;
        }
    }
}
