package com.mivorio.dev712412.app984435;

final class Audio543575TrackInfoRunnable implements Runnable {
	final Audio543575 outer;
	final AudioItem item;
	Audio543575TrackInfoRunnable(Audio543575 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio543575.resetTrackInfo(outer);
		Audio543575.prepareTrackInfoDialog(outer);
		outer.title = item.title;
		outer.artist = "";
		outer.album = "";
		outer.genre = "";
		outer.comment = "";
		outer.path = item.description;
		Audio543575.applyTrackInfo(outer);
		// Must be true before showDialog(2) so the dialog treats the info as ready.
		outer.infoReady = true;
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
