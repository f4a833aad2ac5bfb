package com.mivorio.dev712412.app984435;

final class Audio543565$18 implements Runnable {
    final Audio543565    audio;
    final AudioItem    item;

    @Override
    public final void run()
    {
        // Used when the asset descriptor fails: only name and path come from the item, and every
        // metadata field is blank.
        audio.removeDialog(3);
        Audio543565.access$4900(audio);
        Audio543565.access$5100(audio);
        audio.name = item.title;
        audio.artist = "";
        audio.album = "";
        audio.genre = "";
        audio.year = "";
        audio.path = item.description;
        Audio543565.access$4700(audio);
        audio.showInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Audio543565$18(Audio543565 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }
}
