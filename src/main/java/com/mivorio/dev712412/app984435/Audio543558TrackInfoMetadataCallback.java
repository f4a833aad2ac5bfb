package com.mivorio.dev712412.app984435;

/**
 * Fills the track info fields of Audio543558 from retrieved metadata for one item, then opens
 * dialog 2.
 */
final class Audio543558TrackInfoMetadataCallback implements MetadataCallback 
{
   final Audio543558   outer;
   final AudioItem   item;
   
   Audio543558TrackInfoMetadataCallback(final Audio543558 outer, final AudioItem item)
   {
      this.outer = outer;
      this.item = item;
   }
   
   @Override
   public final void onMetadata(final TrackMetadata metaData) 
   {
      // Hide "Retrieving info" dialog.
      outer.removeDialog(3);
      
      // Stop previous timed task.
      outer.STOP_TIMED_TASK2();
      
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

      outer.SHOW_TRACK_INFO_DIALOG();

      // Show Track Info dialog.
      outer.showingTrackInfo = true;
      
      // Create Track Info dialog.
      outer.CREATE_TRACK_INFO_DIALOG();
      outer.showDialog(2);                   

      // Log event.
      Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");            
      
   } // onTrackMetadata
   
}
