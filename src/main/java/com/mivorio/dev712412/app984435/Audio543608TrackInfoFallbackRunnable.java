/*
 * Runnable for one item of Audio543608 that closes dialog 3 and clears trackInfoTask and
 * pendingTrackInfoItem. It fills the info fields from the item with every metadata field blank,
 * opens dialog 2 at scroll offset 0 and logs the AssetFileDescriptor error label.
 */
package com.mivorio.dev712412.app984435;

final class Audio543608TrackInfoFallbackRunnable
			implements Runnable {

	final AudioItem item;
	final Audio543608 owner;
	Audio543608TrackInfoFallbackRunnable(Audio543608 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Used when track info cannot come from metadata. Only the title and description are
		// filled.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		// Here the pending item is cleared before the fields are set, unlike the metadata path.
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		// Stream info is blanked as well, so nothing from an earlier stream lookup remains.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		// The label tells this path apart in analytics.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
