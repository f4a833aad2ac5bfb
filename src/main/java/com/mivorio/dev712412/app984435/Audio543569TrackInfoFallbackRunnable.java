/*
 * Shows info dialog 2 with only the item's title and description, replacing progress dialog 3,
 * when metadata could not be read. The pending lookup is cleared first and every other field is
 * blanked, so nothing from an earlier track remains.
 */
package com.mivorio.dev712412.app984435;

// Shows the track info without metadata when it could not be retrieved.
final class Audio543569TrackInfoFallbackRunnable implements Runnable {

  private final Audio543569 audio;

  private final AudioItem item;

  Audio543569TrackInfoFallbackRunnable(Audio543569 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.trackInfoTask = null;
    // The pending item is cleared before the fields are filled.
    audio.pendingItem = null;
    audio.trackTitle = item.title;
    // Only the title and description are known on this path; the other fields are blanked.
    audio.trackArtist = "";
    audio.trackAlbum = "";
    audio.trackYear = "";
    audio.trackShoutcast = "";
    audio.trackDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.trackInfoShown = true;
    audio.showDialog(2);
    // The analytics label sets this path apart from the metadata path.
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }

}
