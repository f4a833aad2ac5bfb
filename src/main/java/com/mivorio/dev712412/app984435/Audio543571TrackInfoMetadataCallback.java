/*
 * Receives the metadata task's result for one item and hands it to the Audio543571 owner. The
 * progress dialog (3) is removed and the owner's task reference is cleared first. Then the
 * track-info fields are filled and the info dialog (2) is opened. Title and description always
 * come from the item, and only artist, album and year come from the metadata.
 */
package com.mivorio.dev712412.app984435;

final class Audio543571TrackInfoMetadataCallback implements MetadataCallback {
	final Audio543571 owner;
	final AudioItem item;

	Audio543571TrackInfoMetadataCallback(Audio543571 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Fills the track-info fields from the metadata, blanking artist, album and year when no
		// metadata arrived. The shoutcast field is always cleared before dialog 2 is shown.
		owner.removeDialog(3);
        owner.trackInfoTask = null;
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
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
        // A new result always starts the description at the top, not at an offset kept from an
        // earlier dialog.
        owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
        owner.pendingItem = null;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
