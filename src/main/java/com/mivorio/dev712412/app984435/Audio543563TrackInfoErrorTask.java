package com.mivorio.dev712412.app984435;

final class Audio543563TrackInfoErrorTask implements Runnable {
	final Audio543563 owner;
	final AudioItem item;

	Audio543563TrackInfoErrorTask(final Audio543563 audio, final AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio543563.clearTrackInfoFields(owner);
		// Unlike Audio543563TrackInfoCallback, prepareTrackInfo runs before the fields are filled and before
		// trackInfoAvailable is set.
		Audio543563.prepareTrackInfo(owner);
		owner.trackTitle  = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackComment = "";
		owner.trackDescription = item.description;
		Audio543563.updateTrackView(owner);
		owner.trackInfoAvailable = true;
		owner.showDialog(2);
		Analytics.trackEvent(
			"Audio",
			"Show Track Info",
			"Error (AssetFileDescriptor)");
	}
}
