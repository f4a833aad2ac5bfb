package com.mivorio.dev712412.app984435;

/**
 * Fills the track info fields of Audio543557 from retrieved metadata for one item, then opens
 * dialog 2.
 */
final class Audio543557TrackInfoMetadataCallback implements MetadataCallback 
{
   final Audio543557   outer;
   final AudioItem   item;
   
   Audio543557TrackInfoMetadataCallback(final Audio543557 outer, final AudioItem item)
   {
      this.outer = outer;
      this.item = item;
   }
   
   @Override
   public final void onMetadata(final TrackMetadata metaData) 
   {
      // Hide "Retrieving info" dialog.
      outer.removeDialog(3);
      
      // The lookup is over; no task is left to cancel.
      outer.trackInfoTask = null;
      
      // Set track metadata parameters. 
      outer.trackTitle = item.title;
      // The fields live on the shared outer object, so every one is assigned on both branches;
      // otherwise a previous track's artist, album or year would stay visible.
      if (metaData != null) 
      {
         outer.trackArtist = metaData.artist;
         outer.trackAlbum = metaData.album;
         outer.trackYear = metaData.year;
      }
      else 
      {
         // Empty strings when there is no metadata.
         outer.trackArtist = "";
         outer.trackAlbum = "";
         outer.trackYear = "";
      }
      outer.trackShoutcast = ""; // N/A from MediaMetadata info.
      outer.trackDescription = item.description;        

      outer.trackInfoScrollY = 0;

      // Show Track Info dialog.
      outer.showingTrackInfo = true;
      
      // No item waits for track info any more.
      outer.pendingItem = null;
      outer.showDialog(2);                   

      // Log event.
      Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");            
      
   } // onTrackMetadata
   
}
