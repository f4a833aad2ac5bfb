/*
 * Bridges a live-stream info fetch to its Audio543561 owner for one item: a result goes to
 * showTrackInfoDialog, and an error can only record the failing URI.
 */
package com.mivorio.dev712412.app984435;

final class Audio543561TrackInfoDownloadListener implements StreamInfoTask2.LoadCallback {
private final Audio543561 audio;
private final AudioItem item;

Audio543561TrackInfoDownloadListener(Audio543561 audio, AudioItem item) {
	this.audio = audio;
	this.item = item;
}

@Override
public final void onResult(TrackMetadata2 status) {
	audio.showTrackInfoDialog(this.item, status);
}

@Override
public final void onError(String uri, int code) {
	// Only codes -3 and -1 keep their uri in lastBadHtml; other errors are dropped.
	if (code == StreamInfoTask2.ERROR_NOT_7HTML || code == StreamInfoTask2.ERROR_FETCH) {
		audio.lastBadHtml = uri;
	}
}
}
