package com.mivorio.dev712412.app984435;

/**
 * Passes the track info download result for one AudioItem back to the owning Audio543558.
 */
final class Audio543558TrackInfoDownloadListener implements StreamInfoTask2.LoadCallback
{
   final Audio543558          outer;
   final AudioItem            item;
   
   Audio543558TrackInfoDownloadListener(final Audio543558 outer, final AudioItem item)
   {
      this.outer = outer;
      this.item = item;
   }
   

   @Override
   public final void onResult(TrackMetadata2 status) 
   {
      // Download and parse succeeded.
      outer.showTrackInfoDialog(item, status);
   }


   /**
    * Any other failure reason leaves lastBadHtml as it was, and no dialog is shown.
    */
   @Override
   public final void onError(String uri, int code) 
   {
      // Download and parse failed; keep the uri for the -3 and -1 failure reasons.
      if ((code == StreamInfoTask2.ERROR_NOT_7HTML) || (code == StreamInfoTask2.ERROR_FETCH))
         outer.lastBadHtml = uri;
   }   
}
