package com.mivorio.dev712412.app984435;

final class AudioTrackInfoErrorRunnable implements Runnable {
  final Audio543597 activity;
  final AudioItem item;

  AudioTrackInfoErrorRunnable(Audio543597 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    // Same fields as the metadata callback with no metadata, except that the pending item is
    // cleared before the fields are set.
    this.activity.trackInfoTask = null;
    this.activity.pendingItem = null;
    this.activity.trackTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackYear = "";
    this.activity.trackComment = "";
    this.activity.trackDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.trackInfoReady = true;
    this.activity.showDialog(2);
    // The label tells this path apart from the metadata path in analytics.
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
