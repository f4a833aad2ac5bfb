package com.mivorio.dev712412.app984435;

// Shows the track info without metadata when it could not be retrieved.
final class OnDownloadCompleteRunnable implements Runnable {

  private final Audio543569 audio;

  private final AudioItem item;

  OnDownloadCompleteRunnable(Audio543569 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Audio543569.cancelTrackInfoTask(audio);
    // Runs before trackInfoShown is set, so refreshControls sees the earlier value.
    Audio543569.refreshControls(audio);
    audio.trackTitle = item.title;
    // Only the title and file are known on this path; the other fields are blanked.
    audio.trackArtist = "";
    audio.trackAlbum = "";
    audio.trackGenre = "";
    audio.trackComment = "";
    audio.trackFile = item.description;
    Audio543569.updateTrackInfo(audio);
    audio.trackInfoShown = true;
    audio.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }

}
