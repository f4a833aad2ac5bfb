package com.mivorio.dev712412.app984435;

/**
 * Passes download results and selected status messages for one item to the activity.
 */
final class AudioTrackDownloadListener implements Fetcher.DownloadListener {
  final Audio543597 activity;
  final AudioItem item;

  AudioTrackDownloadListener(Audio543597 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onDownloaded(DownloadResult result) {
    this.activity.handleDownloadResult(this.item, result);
  }

  @Override
  public final void onStatus(String message, int code) {
    // Only codes -3 and -1 store the message; other codes are ignored.
    if ((code == -3) || (code == -1))
      this.activity.downloadStatusMessage = message;
  }
}
