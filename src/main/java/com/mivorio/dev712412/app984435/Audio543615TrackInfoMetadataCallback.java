package com.mivorio.dev712412.app984435;

final class Audio543615TrackInfoMetadataCallback
  implements MetadataCallback {
  final Audio543615 outer;
  final AudioItem val$item;

  Audio543615TrackInfoMetadataCallback(Audio543615 paramAudio543615, AudioItem paramAudioItem) {
    this .outer = paramAudio543615;
    this .val$item = paramAudioItem;
  }

  /**
   * Null metadata clears artist, album and year to empty strings so no values from an earlier
   * track remain. Title and description always come from the item. Dialog 3 is removed before
   * dialog 2 is shown.
   */
  @Override
  public final void onMetadata(TrackMetadata paramTrackMetadata) {
    this .outer.removeDialog(3);
    this .outer.trackInfoTask = null;
    this .outer.trackTitle = this .val$item.title;
    if (paramTrackMetadata == null) {
      this .outer.trackArtist = "";
      this .outer.trackAlbum = "";
      this .outer.trackYear = "";
    } else {
      this .outer.trackArtist = paramTrackMetadata.artist;
      this .outer.trackAlbum = paramTrackMetadata.album;
      this .outer.trackYear = paramTrackMetadata.year;
    }
    this .outer.trackShoutcast = "";
    this .outer.trackDescription = this .val$item.description;
    this .outer.trackInfoScrollY = 0;
    this .outer.showingTrackInfo = true;
    this .outer.trackInfoItem = null;
    this .outer.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
