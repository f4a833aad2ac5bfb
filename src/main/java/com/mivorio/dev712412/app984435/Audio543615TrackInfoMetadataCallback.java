/*
 * Turns a metadata read for one AudioItem into the Audio543615 track info dialog. The finished
 * task is cleared, the scroll offset returns to 0, and showingTrackInfo is set before
 * trackInfoItem is cleared and dialog 2 opens. The MediaMetadata label is logged last.
 */
package com.mivorio.dev712412.app984435;

final class Audio543615TrackInfoMetadataCallback
  implements MetadataCallback {
  final Audio543615 outer;
  final AudioItem item;

  Audio543615TrackInfoMetadataCallback(Audio543615 outer, AudioItem item) {
    this .outer = outer;
    this .item = item;
  }

  /**
   * Null metadata clears artist, album and year to empty strings so no values from an earlier
   * track remain. Title and description always come from the item. Dialog 3 is removed before
   * dialog 2 is shown.
   */
  @Override
  public final void onMetadata(TrackMetadata metadata) {
    this .outer.removeDialog(3);
    this .outer.trackInfoTask = null;
    this .outer.trackTitle = this .item.title;
    if (metadata == null) {
      this .outer.trackArtist = "";
      this .outer.trackAlbum = "";
      this .outer.trackYear = "";
    } else {
      this .outer.trackArtist = metadata.artist;
      this .outer.trackAlbum = metadata.album;
      this .outer.trackYear = metadata.year;
    }
    // Shoutcast stays blank on this path even when metadata is present.
    this .outer.trackShoutcast = "";
    this .outer.trackDescription = this .item.description;
    this .outer.trackInfoScrollY = 0;
    this .outer.showingTrackInfo = true;
    this .outer.trackInfoItem = null;
    this .outer.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
