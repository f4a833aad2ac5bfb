package com.mivorio.dev712412.app984435;

/**
 * Load callback bound to one activity instance and the item whose stream info was requested.
 */
final class Audio543617TrackInfoDownloadListener
  implements StreamInfoTask2.LoadCallback
{
  final Audio543617 this$0;
  final AudioItem val$item;

  Audio543617TrackInfoDownloadListener(Audio543617 paramAudio543617, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio543617;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onResult(TrackMetadata2 paramTrackMetadata2)
  {
    this.this$0.showTrackInfo(this.val$item, paramTrackMetadata2);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the returned text. All other error codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.this$0.lastBadTrackInfoHtml = paramString;
  }
}
