/*
 * Connects a StreamInfoTask2 load to the outer Audio543603. Each instance is bound to one
 * AudioItem, so whichever load finishes carries its own item into showTrackInfo. A failure can
 * only leave a uri behind in lastBadHtml, and the listener keeps no state between calls.
 */
package com.mivorio.dev712412.app984435;

/**
 * Receives the download result for an audio item.
 */
final class Audio543603TrackInfoDownloadListener implements StreamInfoTask2.LoadCallback {

    /**
     * Reference to the containing instance.
     */
    final Audio543603 outer;

    /**
     * Access to an otherwise inaccessible local variable.
     */
    final AudioItem item;

    /**
     * Constructor.
     * @param outer enclosing instance
     * @param item local variable accessor
     */
    Audio543603TrackInfoDownloadListener(final Audio543603 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /* (non-Javadoc)
     * @see com.mivorio.dev712412.app984435.StreamInfoTask2.LoadCallback#onResult(com.mivorio.dev712412.app984435.TrackMetadata2)
     */
    @Override
    public final void onResult(final TrackMetadata2 status) {
        // Passes the result to the outer activity with the item this download was started for.
        outer.showTrackInfo(item, status);
    }

    /* (non-Javadoc)
     * @see com.mivorio.dev712412.app984435.StreamInfoTask2.LoadCallback#onError(java.lang.String, int)
     */
    @Override
    public final void onError(final java.lang.String uri, final int code) {
        // Only codes -3 and -1 record the URL, and any other code is ignored. A later matching URL
        // overwrites an earlier one.
        if (code == StreamInfoTask2.ERROR_NOT_7HTML || code == StreamInfoTask2.ERROR_FETCH) {
            // The uri is stored exactly as received, so a null uri passed with a matching code
            // also ends up in lastBadHtml.
            outer.lastBadHtml = uri;
        }
    }

}
