/*
 * Connects a StreamInfoTask2 load back to the outer Audio543601. A result is passed on together
 * with the item this listener was created for. An error only records the failing uri in
 * lastBadHtml, and only for the two listed codes.
 */
package com.mivorio.dev712412.app984435;

final class Audio543601TrackDownloadListener implements StreamInfoTask2.LoadCallback  {
	final Audio543601 outer;
	final AudioItem item;
	Audio543601TrackDownloadListener(Audio543601 audio, AudioItem item) {
		outer = audio;
        this.item = item;
	}

    @Override
    public final void onError(final String uri, final int code) {
        // Only status values -3 and -1 record the URL; all other values leave lastBadHtml as
        // it was.
        if (code == StreamInfoTask2.ERROR_NOT_7HTML || code == StreamInfoTask2.ERROR_FETCH) {
            outer.lastBadHtml = uri;
        }
    }

    @Override
    public final void onResult(TrackMetadata2 status) {
        outer.showTrackInfo(item, status);
    }
}
