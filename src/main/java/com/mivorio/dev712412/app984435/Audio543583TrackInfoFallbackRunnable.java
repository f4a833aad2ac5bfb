/*
 * Shows track info on Audio543583 using only an AudioItem. It closes dialog 3, clears
 * trackInfoTask and pendingTrackInfoItem, and sets the title and description from the item. Every
 * other text field is set to empty. It then opens dialog 2 and logs the fallback analytics event.
 */
package com.mivorio.dev712412.app984435;

final class Audio543583TrackInfoFallbackRunnable
  implements Runnable
{
  final Audio543583 activity;
  final AudioItem item;

  Audio543583TrackInfoFallbackRunnable(Audio543583 audio, AudioItem audioItem)
  {
    this.activity = audio;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    // On Audio543583 the pending item field is named pendingTrackInfoItem, not pendingItem.
    this.activity.pendingTrackInfoItem = null;
    this.activity.trackInfoTitle = this.item.title;
    // Each field is cleared so the previous track's details do not show.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    // Passing the description through a local has the same effect as assigning item.description
    // directly.
    Audio543583 target = this.activity;
    String description = this.item.description;
    target.trackInfoDescription = description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
