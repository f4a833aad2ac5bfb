/*
 * Runs when the metadata for an item cannot be read, and fills Audio543612's track-info fields
 * from the item alone before swapping progress dialog 3 for info dialog 2. Artist, album, year and
 * stream fields are blanked, so values left from an earlier track cannot show in the new dialog.
 */
package com.mivorio.dev712412.app984435;

final class Audio543612TrackInfoFallbackRunnable
  implements Runnable
{
  final Audio543612 audio;
  final AudioItem item;

  Audio543612TrackInfoFallbackRunnable(Audio543612 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // This is the fallback when metadata cannot be read. Only the title and description from the
    // item are shown.
    this.audio.removeDialog(3);
    this.audio.trackInfoTask = null;
    // Here the pending item is cleared before the fields are filled in, which is the reverse of
    // the metadata path.
    this.audio.pendingItem = null;
    this.audio.trackTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // The new dialog starts scrolled to the top, not at an earlier track's offset.
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
    // This label keeps the error path separate from the metadata path in analytics.
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
