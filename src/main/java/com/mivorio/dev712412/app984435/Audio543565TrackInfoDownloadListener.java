package com.mivorio.dev712412.app984435;

final class Audio543565TrackInfoDownloadListener implements StreamInfoTask2.LoadCallback {
    final Audio543565    audio;
    final AudioItem    item;

    @Override
    public final void onResult(TrackMetadata2 downloadresult)
    {
        audio.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 record the message in lastError; other error codes are ignored.
        if (code == -3 || code == -1)
        {
            audio.lastError = message;
        }
    }

    Audio543565TrackInfoDownloadListener(Audio543565 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }
}
