/*
 * Carries one StreamInfoTask2 fetch back to Audio543559. A result goes with the bound item to
 * showTrackInfoDialog, while a failure can only record the URI on the owner and never shows
 * anything.
 */
package com.mivorio.dev712412.app984435;

/**
 * Track info callback bound to one item. Results are shown for that item.
 */
final class Audio543559TrackInfoDownloadListener implements StreamInfoTask2.LoadCallback
{
    final Audio543559 owner;
    /**
     * Fixed at construction, so a late result is still shown for the item that started the fetch.
     */
    final AudioItem item;

    Audio543559TrackInfoDownloadListener(Audio543559 owner, AudioItem audioItem)
    {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata2 status)
    {
        this.owner.showTrackInfoDialog(this.item, status);
    }

    @Override
    public final void onError(String uri, int code)
    {
        // Only error codes -3 and -1 keep the uri as lastBadHtml. Other errors are
        // ignored.
        if (code == StreamInfoTask2.ERROR_NOT_7HTML || code == StreamInfoTask2.ERROR_FETCH)
            this.owner.lastBadHtml = uri;
    }
}
