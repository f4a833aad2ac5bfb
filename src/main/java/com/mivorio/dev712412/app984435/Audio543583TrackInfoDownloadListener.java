/*
 * Relays a StreamInfoTask2 load for one AudioItem to the Audio543583 activity. A result goes to
 * showTrackInfo with the stored item. ERROR_NOT_7HTML and ERROR_FETCH errors store the uri in
 * lastBadHtml, and a later match replaces it.
 */
package com.mivorio.dev712412.app984435;

final class Audio543583TrackInfoDownloadListener
  implements StreamInfoTask2.LoadCallback
{
  final Audio543583 activity;
  final AudioItem item;

  Audio543583TrackInfoDownloadListener(Audio543583 audio, AudioItem audioItem)
  {
    this.activity = audio;
    this.item = audioItem;
  }

  @Override
  public final void onResult(TrackMetadata2 status)
  {
    // The stored item pairs the status with its track, because the callback receives only the
    // status.
    this.activity.showTrackInfo(this.item, status);
  }

  @Override
  public final void onError(String uri, int code)
  {
    // Only error codes -3 and -1 keep the uri on the activity. All other codes are
    // dropped.
    if ((code == StreamInfoTask2.ERROR_NOT_7HTML) || (code == StreamInfoTask2.ERROR_FETCH))
      this.activity.lastBadHtml = uri;
  }
}
