/*
 * Shows the track-info dialog when metadata is unavailable. It clears the pending lookup, fills
 * the fields from the item alone, then logs an analytics event.
 */
package com.mivorio.dev712412.app984435;

final class Audio543568TrackInfoFallbackRunnable
  implements Runnable
{
  final Audio543568 audio;
  final AudioItem item;

  Audio543568TrackInfoFallbackRunnable(Audio543568 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Fallback when track info could not be read. It fills only the title and description and
    // leaves the other fields blank.
    this.audio.removeDialog(3);
    // infoTask and pendingItem are both cleared before the fields are filled, so no lookup stays
    // recorded as pending once this path runs.
    this.audio.infoTask = null;
    this.audio.pendingItem = null;
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoComment = "";
    this.audio.trackInfoDescription = this.item.description;
    // The scroll offset goes back to 0 for each new item, because a value left over from an
    // earlier track would carry into this one.
    this.audio.trackInfoScrollY = 0;
    this.audio.hasTrackInfo = true;
    // Every field and the hasTrackInfo flag are set before showDialog(2) is called.
    this.audio.showDialog(2);
    // The analytics label records this as the error path, so it can be told apart from the
    // metadata path.
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
