package com.mivorio.dev712412.app984435;

/**
 * Stores the URL of a download reporting result code -3 or -1 in lastBad7Url; other codes are
 * ignored.
 */
final class Audio543611$16 implements Downloader.DownloadListener {

    final Audio543611 outer;
    final AudioItem item;

    Audio543611$16(final Audio543611 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onDownloaded(final DownloadResult result) {
        Audio543611.access$3100(outer, item, result);
    }

    @Override
    public final void onDownloadStatus(final String downloadUrl, final int resultCode) {
        if (resultCode == -3 || resultCode == -1) {
            outer.lastBad7Url = downloadUrl;
        }
    }

}
