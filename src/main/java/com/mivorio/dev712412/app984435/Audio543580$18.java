package com.mivorio.dev712412.app984435;

	 final class Audio543580$18 implements Runnable {
		final Audio543580 audio;
		final AudioItem item;
		Audio543580$18 (Audio543580 audio, AudioItem item) {
			this.audio=audio;
			this.item=item;
		}
		
		@Override
		public final void run() {
			audio.removeDialog(3);
			audio.checkBuffering();
			// Here controls refresh before trackInfoShown is set.
			audio.refreshControls();
			audio.infoTrackName = item.title;
			audio.infoTitle = "";
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
			audio.infoDescription = item.description;
			audio.updateTrackInfo();
			audio.trackInfoShown = true;
			audio.showDialog(2);
			Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
		}
	}
