/*
 * Shows the Audio543594 info dialog for one AudioItem after its metadata read failed, using only
 * the item's title and description.
 */
package com.mivorio.dev712412.app984435;

final class Audio543594TrackInfoFallbackRunnable
  implements Runnable
{
  final Audio543594 audio;
  final AudioItem item;

  Audio543594TrackInfoFallbackRunnable(Audio543594 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // When the metadata cannot be read, this shows only the item's title and description, with
    // every other field blank. Unlike the metadata path, it clears the pending item before the
    // fields are filled.
    this.audio.removeDialog(3);
    this.audio.trackInfoTask = null;
    this.audio.pendingTrackItem = null;
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // The scroll offset returns to 0 so the dialog opens at the top rather than where a previous
    // entry was left.
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
    // This label keeps the failure path apart from the MediaMetadata one in analytics.
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
