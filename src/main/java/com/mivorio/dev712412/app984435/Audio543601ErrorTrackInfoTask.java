package com.mivorio.dev712412.app984435;

/**
 * Fallback that opens the same info dialog as Audio543601TrackMetadataCallback, with only title and source
 * filled in. The access$5100 call here comes before the fields are set.
 */
final class Audio543601ErrorTrackInfoTask implements Runnable {
    final Audio543601 outer;
    final AudioItem item;
    Audio543601ErrorTrackInfoTask(Audio543601 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio543601.access$4900(outer);
        Audio543601.access$5100(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoGenre = "";
        outer.trackInfoComment = "";
        outer.trackInfoSource = item.description;
        Audio543601.access$4700(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
