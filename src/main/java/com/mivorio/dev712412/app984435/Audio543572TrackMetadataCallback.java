/*
 * Delivers a metadata task's result for one item to Audio543572. The progress dialog is removed
 * and the task field is cleared at once, so a cancel of the progress dialog no longer reaches the
 * finished task. The fields are then filled and dialog 2 is opened. An analytics event labelled
 * MediaMetadata marks this path.
 */
package com.mivorio.dev712412.app984435;

/**
 * Fills the activity's track info fields from loaded metadata, then removes dialog 3 and shows
 * dialog 2.
 */
final class Audio543572TrackMetadataCallback implements MetadataCallback {

	final Audio543572 outer;
	final AudioItem item;

	Audio543572TrackMetadataCallback(
		final Audio543572 audio,
		final AudioItem audioItem
	) {

		outer = audio;

		item = audioItem;

	}

  @Override
  public final void onMetadata(
    final TrackMetadata metadata
  ) {

		outer.removeDialog(3);

    outer.trackInfoTask = null;

		// The title and description always come from the AudioItem, whether or not metadata
		// arrived.
		outer.trackInfoTitle = item.title;
    
		// With null metadata, artist, album and year are empty; the shoutcast text is always empty.
		if (metadata != null) {

			outer.trackInfoArtist = metadata.artist;

			outer.trackInfoAlbum = metadata.album;

			outer.trackInfoYear = metadata.year;

		} else {

      outer.trackInfoArtist = "";

      outer.trackInfoAlbum = "";

      outer.trackInfoYear = "";

		}

    outer.trackInfoShoutcast = "";

		outer.trackInfoDescription = item.description;

    // A new result always starts the description at the top, not at an offset kept from an earlier
    // dialog.
    outer.trackInfoScrollY = 0;

		outer.showingTrackInfo = true;

    // Runs after every field is set.
    outer.pendingTrackInfoItem = null;

		outer.showDialog(2);

		Analytics.trackEvent(
			"Audio",
			"Show Track Info",
			"MediaMetadata"
		);

  }

}
