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
     * @param the_outer enclosing instance
     * @param the_item local variable accessor
     */
    Audio543603TrackInfoDownloadListener(final Audio543603 the_outer, final AudioItem the_item) {
        outer = the_outer;
        item = the_item;
    }

    /* (non-Javadoc)
     * @see com.mivorio.dev712412.app984435.StreamInfoTask2.LoadCallback#onResult(com.mivorio.dev712412.app984435.TrackMetadata2)
     */
    @Override
    public final void onResult(final TrackMetadata2 dr) {
        // Passes the result to the outer activity with the item this download was started for.
        outer.showTrackInfo(item, dr);
    }

    /* (non-Javadoc)
     * @see com.mivorio.dev712412.app984435.StreamInfoTask2.LoadCallback#onError(java.lang.String, int)
     */
    @Override
    public final void onError(final java.lang.String url, final int statusCode) {
        // Only codes -3 and -1 record the URL, and any other code is ignored. A later matching URL
        // overwrites an earlier one.
        if (statusCode == -3 || statusCode == -1) {
            outer.lastBadHtml = url;
        }
    }

}
