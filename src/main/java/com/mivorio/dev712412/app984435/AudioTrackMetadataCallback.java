/*
 * Fills the activity's track-info fields from the item and from any metadata received, clears the
 * running task, then removes dialog 3, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev712412.app984435;

final class AudioTrackMetadataCallback implements MetadataCallback {
  final Audio543597 activity;
  final AudioItem item;

  AudioTrackMetadataCallback(Audio543597 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata) {
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    this.activity.trackTitle = this.item.title;
    // Null metadata sets artist, album and year to empty strings instead of keeping the previous
    // track's values.
    if (metadata != null) {
      this.activity.trackArtist = metadata.artist;
      this.activity.trackAlbum = metadata.album;
      this.activity.trackYear = metadata.year;
    } else {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
    }
    // This path has no comment source, so the field is always blanked.
    this.activity.trackComment = "";
    this.activity.trackDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    // trackInfoReady is set before the pending item is cleared.
    this.activity.trackInfoReady = true;
    this.activity.pendingItem = null;
    this.activity.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
