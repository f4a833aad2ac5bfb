package com.mivorio.dev712412.app984435;

final class Audio543615$18
  implements Runnable {
  final Audio543615 outer;
  final AudioItem val$item;

  Audio543615$18(Audio543615 paramAudio543615, AudioItem paramAudioItem) {
    this .outer = paramAudio543615;
    this .val$item = paramAudioItem;
  }

  @Override
  public final void run() {
    this .outer.removeDialog(3);
    Audio543615.access$4900(this .outer);
    Audio543615.access$5100(this .outer);
    this .outer.trackTitle = this .val$item.title;
    this .outer.trackArtist = "";
    this .outer.trackAlbum = "";
    this .outer.trackYear = "";
    this .outer.trackShoutcast = "";
    this .outer.trackDescription = this .val$item.description;
    Audio543615.access$4700(this .outer);
    this .outer.showingTrackInfo = true;
    this .outer.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
