package com.mivorio.dev712412.app984435;

final class Audio543566DownloadHandler
    implements StreamInfoTask2.LoadCallback {

    Audio543566DownloadHandler(Audio543566 activity, AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata2 status)
    {
        audio.showTrackInfo(item, status);
    }

    @Override
    public final void onError(String uri, int code)
    {
        // Only codes -3 and -1 store the uri on the activity. All other codes are ignored.
        if (code == StreamInfoTask2.ERROR_NOT_7HTML || code == StreamInfoTask2.ERROR_FETCH)
            audio.lastBadHtml = uri;
    }

    final Audio543566 audio;
    final AudioItem item;
}
