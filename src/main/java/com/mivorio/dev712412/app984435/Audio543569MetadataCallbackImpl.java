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
    Audio543569.cancelTrackInfoTask(audio);
    audio.trackTitle = item.title;
    // Null metadata blanks artist, album and genre so nothing from a previously shown track
    // remains.
    if (metadata != null) {
      audio.trackArtist = metadata.artist;
      audio.trackAlbum = metadata.album;
      audio.trackGenre = metadata.genre;
    } else {
      audio.trackArtist = "";
      audio.trackAlbum = "";
      audio.trackGenre = "";
    }
    audio.trackComment = "";
    audio.trackFile = item.description;
    // The fields are filled and updated before trackInfoShown is set and the dialog is shown, so
    // the dialog displays this track.
    Audio543569.updateTrackInfo(audio);
    audio.trackInfoShown = true;
    Audio543569.refreshControls(audio);
    audio.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }

}
