/*
 * Forwards the outcome of a StreamInfoTask2 fetch to one Audio543614 activity. A result goes to
 * showTrackInfo together with the stored item, and a failure with either of the two listed codes
 * records its uri in lastBadHtml.
 */
package com.mivorio.dev712412.app984435;

// Receives the result of a track download
final class Audio543614TrackDownloadListener implements StreamInfoTask2.LoadCallback
{
	final Audio543614 outer;

    /**
     * Fixed at construction and passed back unchanged with the result.
     */
    final AudioItem item;

    Audio543614TrackDownloadListener(Audio543614 activity, AudioItem audioItem)
    {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
	public final void onResult(TrackMetadata2 status)
    {
        // The result is passed to the activity together with the item this listener was created
        // for.
        this.outer.showTrackInfo(item, status);
        return;
    }

    @Override
	public final void onError(String uri, int code)
    {
        // Only codes -3 and -1 keep the uri. Other codes are ignored.
        if ((code == StreamInfoTask2.ERROR_NOT_7HTML) || (code == StreamInfoTask2.ERROR_FETCH))
        {
            this.outer.lastBadHtml = uri;
            return;
        }
    }
}
