package com.mivorio.dev712412.app984435;

	 final class Audio543580TrackInfoDownloadListener implements StreamInfoTask2.LoadCallback {
		final Audio543580 audio;
		final AudioItem item;
		Audio543580TrackInfoDownloadListener (Audio543580 audio, AudioItem item) {
			this.audio=audio;
			this.item=item;
		}
		 @Override
		 public final void onResult(TrackMetadata2 success) {
			audio.downloadFinished (item, success);
		}
		 @Override
		 public final void onError (String dest, int status) {
			// Only statuses -3 and -1 record the destination path. Other status changes are
			// ignored.
			if (status == -3 || status == -1) {
				audio.downloadDest = dest;
			}
		}
	}
