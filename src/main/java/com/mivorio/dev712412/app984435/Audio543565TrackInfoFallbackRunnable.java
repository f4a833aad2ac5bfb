/*
 * Shows track info for an item whose asset could not be read. It fills the activity's fields from
 * the item alone, clears the lookup state, replaces progress dialog 3 with info dialog 2 and
 * records an analytics event.
 */
package com.mivorio.dev712412.app984435;

final class Audio543565TrackInfoFallbackRunnable implements Runnable {
    final Audio543565    audio;
    final AudioItem    item;

    @Override
    public final void run()
    {
        // Used when the asset descriptor fails: only title and description come from the item, and
        // every metadata field is blank.
        audio.removeDialog(3);
        // Task and pending item are cleared before the dialog switch, so the lookup counts as
        // finished even though no metadata arrived.
        audio.trackInfoTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll offset goes back to 0 so the description of this item starts at the top
        // rather than where a previous dialog was left.
        audio.trackInfoScrollY = 0;
        audio.showInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Audio543565TrackInfoFallbackRunnable(Audio543565 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
