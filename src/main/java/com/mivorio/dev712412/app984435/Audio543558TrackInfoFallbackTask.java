package com.mivorio.dev712412.app984435;

/**
 * Opens dialog 2 with only the item's title and description, and logs the case as an
 * AssetFileDescriptor error.
 */
final class Audio543558TrackInfoFallbackTask implements Runnable 
{
   final Audio543558   outer;
   final AudioItem      item;
   
   Audio543558TrackInfoFallbackTask(final Audio543558 outer, final AudioItem item)
   {
      this.outer = outer;
      this.item = item;
   }
   
   
   @Override
   public final void run() 
   {
      // Shows the track info dialog without track metadata.
      
      // Hide "Retrieving info" dialog.
      outer.removeDialog(3);
      
      // The lookup is over; no task is left to cancel.
      outer.trackInfoTask = null;
      
      // No item waits for track info any more.
      outer.pendingItem = null;
      
      // Show title and description from playlist data.
      outer.trackTitle = item.title;
      // These are cleared explicitly because the outer fields still hold values from any earlier
      // track.
      outer.trackArtist = "";
      outer.trackAlbum = "";
      outer.trackYear = "";
      outer.trackShoutcast = "";
      outer.trackDescription = item.description;        

      outer.trackInfoScrollY = 0;

      // Show Track Info dialog.
      outer.showingTrackInfo = true;
      
      outer.showDialog(2);

      // Log event.
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");      
      
   }
}
