package com.mivorio.dev712412.app984435;

/**
 * Keeps the failure response only for error codes -3 and -1. Other failures leave
 * lastBadTrackInfoHtml unchanged.
 */
final class Audio543590$16 implements Fetcher.DownloadListener {
	final Audio543590 audio;
	final AudioItem item;

	Audio543590$16(Audio543590 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloaded(DownloadResult downloadResult) {
		Audio543590.applyDownloadResult(audio, item, downloadResult);
	}

	@Override
	public final void onFailure(String response, int errorCode) {
		if ((errorCode == -3) || (errorCode == -1)) {
			audio.lastBadTrackInfoHtml = response;
		}
	}
}
