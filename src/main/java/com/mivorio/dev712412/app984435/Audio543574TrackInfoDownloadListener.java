/*
 * Relays the outcome of a StreamInfoTask2 lookup for one AudioItem back to Audio543574. A result
 * goes to showTrackInfo together with the stored item, and an error with one of two codes records
 * the failing uri in lastBadHtml.
 */
package com.mivorio.dev712412.app984435;

final class Audio543574TrackInfoDownloadListener implements StreamInfoTask2.LoadCallback
{
    final Audio543574 audio;
    final AudioItem item;

    Audio543574TrackInfoDownloadListener(Audio543574 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata2 status)
    {
        audio.showTrackInfo(item, status);
    }

    @Override
    public final void onError(String uri, int code)
    {
        // Only codes -3 and -1 keep the uri on the activity; other failures are
        // ignored here.
        if (code == StreamInfoTask2.ERROR_NOT_7HTML || code == StreamInfoTask2.ERROR_FETCH)
        {
            audio.lastBadHtml = uri;
        }
    }
}
