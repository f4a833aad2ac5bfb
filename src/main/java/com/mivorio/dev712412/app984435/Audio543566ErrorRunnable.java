/*
 * Handles a failed metadata read: it closes dialog 3, clears the pending request, and fills the
 * activity's track-info fields from the item's title and description alone, with the other fields
 * empty. It then marks the info ready, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev712412.app984435;

final class Audio543566ErrorRunnable
    implements Runnable
{

    Audio543566ErrorRunnable(Audio543566 activity, AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoComment = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.trackInfoReady = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Audio543566 audio;
    final AudioItem item;
}
