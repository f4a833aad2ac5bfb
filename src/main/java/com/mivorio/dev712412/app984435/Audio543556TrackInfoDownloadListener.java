package com.mivorio.dev712412.app984435;

/**
 * Download listener for one item; the result is passed to the owning Audio543556.
 */
final class Audio543556TrackInfoDownloadListener implements StreamInfoTask2.LoadCallback {
    final Audio543556 audio;
	final AudioItem item;

    Audio543556TrackInfoDownloadListener(Audio543556 audio, AudioItem item) {
        this.audio = audio;
		this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata2 downloadResult) {
        audio.showTrackInfo(item, downloadResult);
    }

    @Override
    public final void onError(String filePath, int status) {
        // Only statuses -3 and -1 record the file path.
        if (status == -3 || status == -1) {
            audio.downloadedFilePath = filePath;
        }
    }
}
