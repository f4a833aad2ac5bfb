/*
 * Runnable that ends a failed metadata lookup for Audio543572. It removes the progress dialog and
 * clears the activity's task and pending item, so neither is cancelled or resumed later. It then
 * resets the track-info fields, opens dialog 2 and records an analytics event.
 */
package com.mivorio.dev712412.app984435;

/**
 * Shows the track info dialog with only title and description when the metadata cannot be read; the other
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

    outer.trackInfoTask = null;

    outer.pendingTrackInfoItem = null;

		outer.trackInfoTitle = item.title;

		outer.trackInfoArtist = "";

		outer.trackInfoAlbum = "";

		outer.trackInfoYear = "";

		outer.trackInfoShoutcast = "";

		outer.trackInfoDescription = item.description;

    // The scroll offset is reset so the newly shown description starts at its top.
    outer.trackInfoScrollY = 0;

		outer.showingTrackInfo = true;

		outer.showDialog(2);

		Analytics.trackEvent(
			"Audio",
			"Show Track Info",
			"Error (AssetFileDescriptor)"
		);

  }

}
