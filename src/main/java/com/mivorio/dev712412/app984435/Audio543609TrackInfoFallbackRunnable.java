package com.mivorio.dev712412.app984435;

final class Audio543609TrackInfoFallbackRunnable
    implements Runnable
{

    final Audio543609 this$0;
    final AudioItem val$item;
    Audio543609TrackInfoFallbackRunnable(Audio543609 audio543609, AudioItem audioitem)
    {
        this.this$0 = audio543609;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        // Unlike the metadata callback, the pending item is cleared here before the fields are reset.
        this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        // The label keeps this path apart from the MediaMetadata one in analytics.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
