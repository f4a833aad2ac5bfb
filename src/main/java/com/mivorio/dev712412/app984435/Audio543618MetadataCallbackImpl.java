/*
 * Fills the track info fields of Audio543618 for one AudioItem once its metadata arrives, then
 * replaces the progress dialog (3) with the info dialog (2) and records an analytics event. Title
 * and description always come from the item, artist, album and year from the metadata, and the
 * Shoutcast text is always cleared.
 */
package com.mivorio.dev712412.app984435;

final class Audio543618MetadataCallbackImpl implements MetadataCallback {
	final Audio543618 activity;
	private final AudioItem item;

	Audio543618MetadataCallbackImpl(Audio543618 audio543618, AudioItem item) {
		activity = audio543618;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		
		activity.trackInfoTitle = item.title;
		// Null metadata still shows the dialog, with artist, album and year set to empty strings.
		if (metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		
		activity.showingTrackInfo = true;
		activity.pendingTrackInfoItem = null;
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
