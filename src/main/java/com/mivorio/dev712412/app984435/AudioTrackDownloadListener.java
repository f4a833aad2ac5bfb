/*
 * Relays the result of one item's stream-info lookup back to the activity: a result goes to
 * handleDownloadResult together with the item this listener was built for, and two error codes
 * record the failing uri in lastBadHtml.
 */
package com.mivorio.dev712412.app984435;

final class AudioTrackDownloadListener implements StreamInfoTask2.LoadCallback {
  final Audio543597 activity;
  final AudioItem item;

  AudioTrackDownloadListener(Audio543597 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(TrackMetadata2 status) {
    this.activity.handleDownloadResult(this.item, status);
  }

  @Override
  public final void onError(String uri, int code) {
    // Only codes -3 and -1 store the uri; other codes are ignored.
    if ((code == StreamInfoTask2.ERROR_NOT_7HTML) || (code == StreamInfoTask2.ERROR_FETCH))
      this.activity.lastBadHtml = uri;
  }
}
