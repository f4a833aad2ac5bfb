/*
 * Routes the result of a StreamInfoTask2 load for one AudioItem back to Audio543568: a result goes
 * to showTrackInfo, and two error kinds save the uri in lastBadHtml.
 */
package com.mivorio.dev712412.app984435;

final class Audio543568TrackInfoDownloadListener
  implements StreamInfoTask2.LoadCallback
{
  final Audio543568 audio;
  final AudioItem item;

  Audio543568TrackInfoDownloadListener(Audio543568 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(TrackMetadata2 status)
  {
    // The item given at construction is passed along with the metadata, so the result stays tied
    // to the track that was requested.
    this.audio.showTrackInfo(this.item, status);
  }

  @Override
  public final void onError(String uri, int code)
  {
    // Only error codes -3 and -1 keep the uri. Any other code is ignored.
    if ((code == StreamInfoTask2.ERROR_NOT_7HTML) || (code == StreamInfoTask2.ERROR_FETCH))
      this.audio.lastBadHtml = uri;
  }
}
