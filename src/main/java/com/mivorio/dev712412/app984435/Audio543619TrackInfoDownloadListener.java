/*
 * Relays the outcome of a StreamInfoTask2 lookup to an Audio543619 activity. A result goes to
 * handleDownloadResult together with the item captured at construction, while two specific error
 * codes record the failing uri in the activity's lastBadHtml field.
 */
package com.mivorio.dev712412.app984435;

final class Audio543619TrackInfoDownloadListener
  implements StreamInfoTask2.LoadCallback
{
  final Audio543619 activity;
  final AudioItem item;

  Audio543619TrackInfoDownloadListener(Audio543619 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(TrackMetadata2 status)
  {
    // The result goes back to the activity together with the item captured when this listener was
    // created.
    this.activity.handleDownloadResult(this.item, status);
  }

  @Override
  public final void onError(String uri, int code)
  {
    // Only codes -3 and -1 store the uri as the download error. Other codes are
    // ignored.
    if ((code == StreamInfoTask2.ERROR_NOT_7HTML) || (code == StreamInfoTask2.ERROR_FETCH))
      this.activity.lastBadHtml = uri;
  }
}
