package com.mivorio.dev712412.app984435;

final class Audio543604TrackInfoDownloadListener implements StreamInfoTask2.LoadCallback {
    final AudioItem val$item;
    final Audio543604 this$0;
    Audio543604TrackInfoDownloadListener(final Audio543604 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(final TrackMetadata2 resultImage) {
        this.this$0.showTrackInfoEtc(this.val$item, resultImage);
    }
    @Override
    public final void onError(final String requestURL, final int code) {
            // Only codes -3 and -1 record the URL. Any other error code is ignored, and no track
            // info is shown.
            if (code == -3 || code == -1) {
            this.this$0.lastBadHtml = requestURL;
        }
    }
}
