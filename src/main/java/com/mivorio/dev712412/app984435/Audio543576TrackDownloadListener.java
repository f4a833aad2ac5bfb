/*
 * Relays one track's stream lookup to its owner. A result goes to showTrackInfo; fetch and
 * not-html errors record the uri in lastBadHtml.
 */
package com.mivorio.dev712412.app984435;

/**
 * Forwards download callbacks for one track to its owning Audio543576.
 */
final class Audio543576TrackDownloadListener implements StreamInfoTask2.LoadCallback
{
    final Audio543576 owner;
    final AudioItem track;

    Audio543576TrackDownloadListener(Audio543576 audio, AudioItem item) {
        this.owner = audio;
        this.track = item;
    }

    @Override
    public final void onResult(TrackMetadata2 status)
    {
        // The track captured at construction goes along, so the owner knows which item the status
        // describes.
        this.owner.showTrackInfo(this.track, status);
    }

    @Override
    public final void onError(String uri, int code)
    {
        // Only statuses -3 and -1 store the uri; other codes are ignored.
        if (code == StreamInfoTask2.ERROR_NOT_7HTML || code == StreamInfoTask2.ERROR_FETCH)
        {
            this.owner.lastBadHtml = uri;
        }
    }
}
