package com.mivorio.dev712412.app984435;

/**
 * Shows the track info dialog with only title and path when the metadata cannot be read; the other
 * fields stay empty.
 */
final class Audio543572TrackInfoErrorTask implements Runnable {

	final Audio543572 outer;
	final AudioItem item;

	Audio543572TrackInfoErrorTask(
		final Audio543572 audio,
		final AudioItem audioItem
	) {

		outer = audio;

		item = audioItem;

	}

  @Override
  public final void run() {

		outer.removeDialog(3);

    outer.preShowTrackInfoDialog();

    outer.prepareTrackInfoDialog();

		outer.trackInfoTitle = item.title;

		outer.trackInfoArtist = "";

		outer.trackInfoAlbum = "";

		outer.trackInfoYear = "";

		outer.trackInfoShoutcast = "";

		outer.trackInfoDescription = item.description;

    outer.postShowTrackInfoDialog();

		outer.showingTrackInfo = true;

		outer.showDialog(2);

		Analytics.trackEvent(
			"Audio",
			"Show Track Info",
			"Error (AssetFileDescriptor)"
		);

  }

}
