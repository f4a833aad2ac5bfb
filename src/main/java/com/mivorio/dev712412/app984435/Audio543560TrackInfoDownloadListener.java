package com.mivorio.dev712412.app984435;

final class Audio543560TrackInfoDownloadListener  implements StreamInfoTask2.LoadCallback {
    final AudioItem item;

    Audio543560TrackInfoDownloadListener(Audio543560 af, AudioItem it) {
        outer = af;
        item = it;
    }

    final Audio543560 outer;

    @Override
    public final void onError(String msg, int errCode) {
        // Only error codes -3 and -1 keep the message in lastBadHtml; other codes are dropped.
        if (errCode == -3 || errCode == -1) {
            outer.lastBadHtml = msg;
        }
    }

    @Override
    public final void onResult(TrackMetadata2 result) {
        outer.showTrackInfo(item, result);
    }
}
