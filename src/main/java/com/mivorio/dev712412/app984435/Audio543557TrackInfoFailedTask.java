/*
 * On run, removes dialog 3 from the outer Audio543557 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class Audio543557TrackInfoFailedTask implements Runnable 
{
   final Audio543557   outer;
   
   Audio543557TrackInfoFailedTask(final Audio543557 outer)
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
