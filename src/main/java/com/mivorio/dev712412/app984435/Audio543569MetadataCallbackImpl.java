/*
 * Copies the result of a metadata lookup into the track fields of Audio543569 and swaps progress
 * dialog 3 for info dialog 2. The title and description always come from the item captured at
 * construction. The artist, album and year come from the metadata, and the stream info is left
 * blank.
 */
package com.mivorio.dev712412.app984435;

// Shows the track info once the media metadata has been retrieved.
final class Audio543569MetadataCallbackImpl implements MetadataCallback {

  private final Audio543569 audio;

  private final AudioItem item;

  Audio543569MetadataCallbackImpl(Audio543569 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata) {
    audio.removeDialog(3);
    // Cleared before the dialog switch, so no task is still held once the result is on screen.
    audio.trackInfoTask = null;
    audio.trackTitle = item.title;
    // Null metadata blanks artist, album and year so nothing from a previously shown track
    // remains.
    if (metadata != null) {
      audio.trackArtist = metadata.artist;
      audio.trackAlbum = metadata.album;
      audio.trackYear = metadata.year;
    } else {
      audio.trackArtist = "";
      audio.trackAlbum = "";
      audio.trackYear = "";
    }
    audio.trackShoutcast = "";
    audio.trackDescription = item.description;
    // The fields are filled and updated before trackInfoShown is set and the dialog is shown, so
    // the dialog displays this track.
    audio.trackInfoScrollY = 0;
    audio.trackInfoShown = true;
    audio.pendingItem = null;
    audio.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }

}
