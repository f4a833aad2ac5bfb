package com.mivorio.dev712412.app984435;

/**
 * Load callback bound to one AudioItem; loaded info is passed on together with that item.
 */
final class Audio543610TrackInfoDownloadListener implements StreamInfoTask2.LoadCallback {

    final com.mivorio.dev712412.app984435.Audio543610 this$0;
    final com.mivorio.dev712412.app984435.AudioItem item;

    Audio543610TrackInfoDownloadListener(com.mivorio.dev712412.app984435.Audio543610 audio543610, com.mivorio.dev712412.app984435.AudioItem audioitem) {
        this$0 = audio543610;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata2 trackmetadata2) {
        this$0.showTrackInfo(item, trackmetadata2);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep the message in lastBad7Html; other codes are ignored.
        if (i == -3 || i == -1) {
            this$0.lastBad7Html = s;
        }
    }
}
