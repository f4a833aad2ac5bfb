package com.mivorio.dev712412.app984435;

final class Audio543594TrackInfoDownloadListener
  implements StreamInfoTask2.LoadCallback
{
  final Audio543594 audio;
  final AudioItem item;

  Audio543594TrackInfoDownloadListener(Audio543594 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(TrackMetadata2 metadata)
  {
    this.audio.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // Only error codes -3 and -1 keep the returned HTML in lastBadHtml. Other errors are ignored.
    if ((errorCode == -3) || (errorCode == -1))
      this.audio.lastBadHtml = html;
  }
}
