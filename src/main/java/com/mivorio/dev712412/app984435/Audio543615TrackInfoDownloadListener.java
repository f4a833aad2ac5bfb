package com.mivorio.dev712412.app984435;

final class Audio543615TrackInfoDownloadListener
  implements StreamInfoTask2.LoadCallback {
  final Audio543615 outer;
  final AudioItem val$item;

  @Override
  public final void onError(String paramString, int paramInt) {
    // Only codes -3 and -1 keep the error text in lastInvalidHtml; other codes are dropped.
    if ((paramInt == -3) || (paramInt == -1))
      this .outer.lastInvalidHtml = paramString;
  }

  Audio543615TrackInfoDownloadListener(Audio543615 paramAudio543615, AudioItem paramAudioItem) {
    this .outer = paramAudio543615;
    this .val$item = paramAudioItem;
  }

  @Override
  public final void onResult(TrackMetadata2 paramTrackMetadata2) {
    this .outer.showTrackInfo(this .val$item, paramTrackMetadata2);
  }
}
