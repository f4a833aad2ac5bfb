package com.mivorio.dev712412.app984435;

final class Audio543607TrackInfoFallbackRunnable
implements Runnable
{

    final AudioItem val$item;
    final Audio543607 this$0;

    Audio543607TrackInfoFallbackRunnable(Audio543607 audio543607, AudioItem audioItem)
    {
        this$0 = audio543607;
        val$item = audioItem;
    }

    @Override
    public final void run()
    {
        // Fallback used when metadata cannot be read. Only the item's own title and description
        // are shown, and every metadata field is blanked.
        this$0.removeDialog(3);
        this$0.trackInfoLoader = null;
        this$0.pendingTrackInfoItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        // The label marks this path as the error fallback in analytics.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
