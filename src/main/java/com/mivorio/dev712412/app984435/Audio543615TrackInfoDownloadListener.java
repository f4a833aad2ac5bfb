/*
 * Passes a StreamInfoTask2 outcome to an Audio543615 activity. A result goes to showTrackInfo with
 * the stored item, and a failure with either listed code keeps its uri in lastInvalidHtml.
 */
package com.mivorio.dev712412.app984435;

final class Audio543615TrackInfoDownloadListener
  implements StreamInfoTask2.LoadCallback {
  final Audio543615 outer;
  /**
   * Returned unchanged with every result.
   */
  final AudioItem item;

  @Override
  public final void onError(String uri, int code) {
    // Only codes -3 and -1 keep the uri in lastInvalidHtml; other codes are dropped.
    if ((code == StreamInfoTask2.ERROR_NOT_7HTML) || (code == StreamInfoTask2.ERROR_FETCH))
      this .outer.lastInvalidHtml = uri;
  }

  Audio543615TrackInfoDownloadListener(Audio543615 outer, AudioItem item) {
    this .outer = outer;
    this .item = item;
  }

  @Override
  public final void onResult(TrackMetadata2 status) {
    this .outer.showTrackInfo(this .item, status);
  }
}
