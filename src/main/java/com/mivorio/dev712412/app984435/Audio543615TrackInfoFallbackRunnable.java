/*
 * Runnable that shows the Audio543615 track info dialog without metadata. It removes dialog 3,
 * clears trackInfoTask and trackInfoItem, and fills title and description from the item, with
 * artist, album, year and shoutcast as empty strings. It then resets the scroll offset, sets
 * showingTrackInfo, shows dialog 2 and logs the Error (AssetFileDescriptor) label.
 */
package com.mivorio.dev712412.app984435;

final class Audio543615TrackInfoFallbackRunnable
  implements Runnable {
  final Audio543615 outer;
  final AudioItem item;

  Audio543615TrackInfoFallbackRunnable(Audio543615 outer, AudioItem item) {
    this .outer = outer;
    this .item = item;
  }

  @Override
  public final void run() {
    this .outer.removeDialog(3);
    this .outer.trackInfoTask = null;
    this .outer.trackInfoItem = null;
    this .outer.trackTitle = this .item.title;
    this .outer.trackArtist = "";
    this .outer.trackAlbum = "";
    this .outer.trackYear = "";
    this .outer.trackShoutcast = "";
    this .outer.trackDescription = this .item.description;
    this .outer.trackInfoScrollY = 0;
    this .outer.showingTrackInfo = true;
    this .outer.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
