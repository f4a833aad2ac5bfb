/*
 * Runnable posted for an Audio543619 activity when a track's metadata cannot be read. run closes
 * progress dialog 3, marks the lookup as finished, fills the track-info fields from the captured
 * item and opens info dialog 2 in its place.
 */
package com.mivorio.dev712412.app984435;

final class Audio543619TrackInfoFallbackRunnable
  implements Runnable
{
  final Audio543619 activity;
  final AudioItem item;

  Audio543619TrackInfoFallbackRunnable(Audio543619 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Fallback when metadata cannot be read: the dialog still opens with the item's title and
    // location and blank other fields.
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    this.activity.pendingItem = null;
    this.activity.trackTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackYear = "";
    this.activity.trackComment = "";
    this.activity.trackLocation = this.item.description;
    // An offset of 0 opens the dialog's text at its top.
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
    // Logged with its own label so this outcome is kept apart from the metadata path in analytics.
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
