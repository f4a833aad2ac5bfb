/*
 * Hands a StreamInfoTask2 result to showTrackInfo on the Audio543617 owner along with the stored
 * item. On either listed error code it records the uri in lastBadTrackInfoHtml.
 */
package com.mivorio.dev712412.app984435;

/**
 * Load callback bound to one activity instance and the item whose stream info was requested.
 */
final class Audio543617TrackInfoDownloadListener
  implements StreamInfoTask2.LoadCallback
{
  final Audio543617 owner;
  /**
   * Passed back unchanged with the result.
   */
  final AudioItem item;

  Audio543617TrackInfoDownloadListener(Audio543617 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(TrackMetadata2 status)
  {
    this.owner.showTrackInfo(this.item, status);
  }

  @Override
  public final void onError(String uri, int code)
  {
    // Only codes -3 and -1 keep the uri. All other error codes are ignored.
    if ((code == StreamInfoTask2.ERROR_NOT_7HTML) || (code == StreamInfoTask2.ERROR_FETCH))
      this.owner.lastBadTrackInfoHtml = uri;
  }
}
