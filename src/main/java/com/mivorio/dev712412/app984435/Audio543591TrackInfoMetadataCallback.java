/*
 * Completes a metadata lookup for one track on an Audio543591 screen. The dialog fields come from
 * the item and, when present, from the metadata. The pending track is cleared just before dialog 2
 * is shown, and the MediaMetadata analytics event is logged last.
 */
package com.mivorio.dev712412.app984435;

/**
 * Fills the track-info fields from metadata, or blanks them when it is null, then shows dialog 2.
 */
final class Audio543591TrackInfoMetadataCallback implements MetadataCallback {
	final Audio543591 owner;
	final AudioItem item;
	Audio543591TrackInfoMetadataCallback(Audio543591 parent, AudioItem trackItem) { owner = parent; item = trackItem; }
	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		// The finished lookup is dropped, so nothing later tries to cancel it.
		owner.trackInfoTask = null;

		// The title always comes from the item, never from the metadata.
		owner.trackInfoTitle = item.title;

		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// There is never a Shoutcast value on this path.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// The dialog opens scrolled to the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;

		owner.pendingTrackItem = null;
		owner.showDialog(2);

		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
