package com.mivorio.dev712412.app984435;

	 	  // get metadata
	 final class Audio543580$17 implements MetadataCallback {
		final Audio543580 audio;
		final AudioItem item;
		Audio543580$17 (Audio543580 audio, AudioItem item) {
			this.audio=audio;
			this.item=item;
		}
		  @Override
		  public final void onMetadata(TrackMetadata metadata) {
			// Dialog 3 is removed before dialog 2 is shown. Without metadata, title, artist and
			// album become empty. Genre is always empty.
			audio.removeDialog(3);
			audio.checkBuffering();
			audio.infoTrackName = item.title;
			if (metadata != null) {
				audio.infoTitle = metadata.title;
				audio.infoArtist = metadata.artist;
				audio.infoAlbum = metadata.album;
			} else {
				audio.infoTitle = "";
				audio.infoArtist = "";
				audio.infoAlbum = "";
			}
			audio.infoGenre = "";
			audio.infoDescription = item.description;
			audio.updateTrackInfo();
			// Set before refreshControls so the controls reflect the shown info.
			audio.trackInfoShown = true;
			audio.refreshControls();
			audio.showDialog(2);
			Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
		}
	}
