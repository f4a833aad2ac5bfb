/*
 * Passes the outcome of one stream-info lookup to Audio543622: a result goes straight to
 * showTrackInfo with the item bound at construction, and two failure codes store the uri in
 * lastBadHtml.
 */
package com.mivorio.dev712412.app984435;

final class Audio543622TrackInfoDownloadListener implements StreamInfoTask2.LoadCallback {

	  final Audio543622 audio;
	  final AudioItem item;

	  Audio543622TrackInfoDownloadListener(Audio543622 audio, AudioItem item) {
	    this.audio = audio;
	    this.item = item;
	  }

	  @Override
	  public final void onResult(TrackMetadata2 status) {
	    audio.showTrackInfo(item, status);
	  }

	  @Override
	  public final void onError(String uri, int code) {
	    // Only codes -3 and -1 keep the uri in lastBadHtml. Other codes are ignored.
	    if (code == StreamInfoTask2.ERROR_NOT_7HTML || code == StreamInfoTask2.ERROR_FETCH) {
	      audio.lastBadHtml = uri;
	    }

	  }
	
}
