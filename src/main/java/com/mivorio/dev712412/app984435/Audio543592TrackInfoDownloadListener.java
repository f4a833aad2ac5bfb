/*
 * Carries a StreamInfoTask2 outcome for one AudioItem back to Audio543592. A result goes to
 * showTrackInfo with the item, and an ERROR_NOT_7HTML or ERROR_FETCH failure stores the uri in
 * lastBad7Html. Both references are fixed at construction, so one listener serves one request.
 */
package com.mivorio.dev712412.app984435;

/**
 * A listener that passes the downloaded track information on to 
 * {@link Audio543592}.
 *
 */
final class Audio543592TrackInfoDownloadListener implements StreamInfoTask2.LoadCallback {

	private final Audio543592 outer;
	private final AudioItem item;

	Audio543592TrackInfoDownloadListener(Audio543592 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void onResult(TrackMetadata2 status) {
        
        // The download result is passed to the outer screen together with the item that was
        // requested.
        outer.showTrackInfo(item, status);
	}

	@Override
	public void onError(String uri, int code) {

        // keep the response text for these codes
        if (code == StreamInfoTask2.ERROR_NOT_7HTML || 
            code == StreamInfoTask2.ERROR_FETCH) {

		    // Only these two codes overwrite lastBad7Html. Any other code leaves the previous text
		    // in place.
		    outer.lastBad7Html = uri;
        }
	}

}
