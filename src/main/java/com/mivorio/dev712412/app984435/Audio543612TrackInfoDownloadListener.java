/*
 * Routes the result of a StreamInfoTask2 lookup back into Audio543612. A result goes to
 * showTrackInfo with the item captured here, and a fetch or not-html error stores the failing uri
 * in the activity's lastBadHtml.
 */
package com.mivorio.dev712412.app984435;

/**
 * Passes a finished download on to showTrackInfo for the item captured at construction.
 */
final class Audio543612TrackInfoDownloadListener
  implements StreamInfoTask2.LoadCallback
{
  final Audio543612 audio;
  final AudioItem item;

  Audio543612TrackInfoDownloadListener(Audio543612 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(TrackMetadata2 status)
  {
    // The captured item is passed, not the current selection, so the result is shown for the item
    // that started the lookup.
    this.audio.showTrackInfo(this.item, status);
  }

  @Override
  public final void onError(String uri, int code)
  {
    // Only codes -3 and -1 store the uri; all other codes are ignored.
    if ((code == StreamInfoTask2.ERROR_NOT_7HTML) || (code == StreamInfoTask2.ERROR_FETCH))
      this.audio.lastBadHtml = uri;
  }
}
