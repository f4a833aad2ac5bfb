/*
 * Fills the Audio543594 screen's shared track-info fields from a metadata read for one AudioItem,
 * swaps progress dialog 3 for info dialog 2, then sends an analytics event.
 */
package com.mivorio.dev712412.app984435;

final class Audio543594TrackInfoMetadataCallback
  implements MetadataCallback
{
  final Audio543594 audio;
  final AudioItem item;

  Audio543594TrackInfoMetadataCallback(Audio543594 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    // Title and description always come from the item. Artist, album and year come from the
    // metadata, or become empty strings when it is null. The Shoutcast field is always cleared.
    this.audio.removeDialog(3);
    // The task has delivered its result, so the reference is dropped and the screen no longer
    // holds a task that has already finished.
    this.audio.trackInfoTask = null;
    this.audio.trackInfoTitle = this.item.title;
    if (metadata != null)
    {
      this.audio.trackInfoArtist = metadata.artist;
      this.audio.trackInfoAlbum = metadata.album;
      this.audio.trackInfoYear = metadata.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    // Set before the dialog is shown so that it is treated as showing track info.
    this.audio.showingTrackInfo = true;
    // Cleared after the fields are written, just before the dialog opens. The fallback runnable
    // instead clears it before filling them.
    this.audio.pendingTrackItem = null;
    this.audio.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
