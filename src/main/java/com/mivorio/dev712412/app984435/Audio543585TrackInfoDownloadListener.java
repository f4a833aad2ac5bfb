package com.mivorio.dev712412.app984435;

/**
 * Shows track info on a successful download. On failure, it records only certain URLs.
 */
final class Audio543585TrackInfoDownloadListener implements Downloader.DownloadListener
{

    final Audio543585 owner;
    final AudioItem item;

    Audio543585TrackInfoDownloadListener(Audio543585 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult result)
    {
        Audio543585.showTrackInfo(owner, item, result);
    }

    @Override
    public final void onFailed(String url, int statusCode)
    {
        // Only status codes -3 and -1 record the URL; all other failure codes are ignored.
        if (statusCode == -3 || statusCode == -1)
            owner.lastBad7Html = url;
    }
}
