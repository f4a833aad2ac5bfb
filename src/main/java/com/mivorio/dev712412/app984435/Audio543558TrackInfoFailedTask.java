/*
 * On run, removes dialog 3 from the outer Audio543558 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class Audio543558TrackInfoFailedTask implements Runnable 
{
   final Audio543558   outer;
   
   Audio543558TrackInfoFailedTask(final Audio543558 outer)
   {
      this.outer = outer;
   }

   @Override
   public final void run() 
   {
      // Hide "Retrieving info" dialog.
      outer.removeDialog(3);
      
      // Show Toast.
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      
   }
}
