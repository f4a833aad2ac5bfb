package com.mivorio.dev712412.app984435;

final class Audio543609$18
    implements Runnable
{

    final Audio543609 this$0;
    final AudioItem val$item;
    Audio543609$18(Audio543609 audio543609, AudioItem audioitem)
    {
        this.this$0 = audio543609;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio543609.access$4900(this$0);
        // Unlike the metadata callback, access$5100 runs here before the fields are reset.
        Audio543609.access$5100(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio543609.access$4700(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        // The label keeps this path apart from the MediaMetadata one in analytics.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
