/*
 * Receives the outcome of a StreamInfoTask2 download for one AudioItem. A result goes to
 * Audio543569.showTrackInfoDialog together with that item. A fetch error or a not-7HTML error
 * records the failing uri in lastBadHtml, and every other error code is ignored.
 */
package com.mivorio.dev712412.app984435;

// Listens to the download of the track whose info is requested.
final class Audio543569TrackInfoDownloadListener implements StreamInfoTask2.LoadCallback {

  private final Audio543569 audio;

  private final AudioItem item;

  Audio543569TrackInfoDownloadListener(Audio543569 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(TrackMetadata2 status) {
    // Passes the item captured at construction, not whichever track is current when the download
    // ends.
    audio.showTrackInfoDialog(item, status);
  }

  /**
   * Remembers the URL when the code is -3 or -1.
   */
  @Override
  public final void onError(String uri, int code) {
    // Any other value leaves lastBadHtml unchanged.
    if ((code == StreamInfoTask2.ERROR_NOT_7HTML) || (code == StreamInfoTask2.ERROR_FETCH)) {
      audio.lastBadHtml = uri;
    }
  }

}
