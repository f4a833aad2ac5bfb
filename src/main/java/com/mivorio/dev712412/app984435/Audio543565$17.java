package com.mivorio.dev712412.app984435;

final class Audio543565$17 implements MetadataCallback {
    final Audio543565    audio;
    final AudioItem    item;

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        // Dialog 3 is closed before dialog 2 opens. Missing metadata leaves artist, album and
        // genre blank; year is always blank.
        audio.removeDialog(3);
        Audio543565.access$4900(audio);
        audio.name = item.title;
        if (trackmetadata != null)
        {
            audio.artist = ((TrackMetadata) (trackmetadata)).artist;
            audio.album = ((TrackMetadata) (trackmetadata)).album;
            audio.genre = ((TrackMetadata) (trackmetadata)).genre;
        } else
        {
            audio.artist = "";
            audio.album = "";
            audio.genre = "";
        }
        audio.year = "";
        audio.path = item.description;
        Audio543565.access$4700(audio);
        audio.showInfo = true;
        Audio543565.access$5100(audio);
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    Audio543565$17(Audio543565 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }
}
