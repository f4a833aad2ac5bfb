/*
 * Bridges a StreamInfoTask2 lookup back to one Audio543579 activity for one AudioItem. A result
 * opens the activity's track-info dialog with that item and its metadata, and some errors record
 * the uri on the activity.
 */
package com.mivorio.dev712412.app984435;

final class Audio543579TrackDownloadListener implements StreamInfoTask2.LoadCallback {
	final Audio543579 activity;
	final AudioItem item;

	Audio543579TrackDownloadListener(Audio543579 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata2 status) {
		this.activity.showTrackInfoDialog(this.item, status);
	}

	@Override
	public final void onError(String uri, int code) {
		// Only codes -3 and -1 record the uri on the activity; other codes are ignored.
		if (code == StreamInfoTask2.ERROR_NOT_7HTML || code == StreamInfoTask2.ERROR_FETCH) {
			this.activity.lastBadHtml = uri;
		}
	}
}
