package com.mivorio.dev712412.app984435;

final class Audio543574TrackInfoDownloadListener implements StreamInfoTask2.LoadCallback
{
    final Audio543574 audio;
    final AudioItem item;

    Audio543574TrackInfoDownloadListener(Audio543574 audioP, AudioItem parent_item)
    {
        audio = audioP;
        item = parent_item;
    }

    @Override
    public final void onResult(TrackMetadata2 result)
    {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String badHtml, int httpStatus)
    {
        // Only status codes -3 and -1 keep the returned HTML on the activity; other failures are
        // ignored here.
        if (httpStatus == -3 || httpStatus == -1)
        {
            audio.lastBadHtml = badHtml;
        }
    }
}
