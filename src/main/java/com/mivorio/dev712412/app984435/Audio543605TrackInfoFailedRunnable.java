/*
 * Ends a track-info lookup that produced nothing by removing the owner's dialog 3; the owner also
 * serves as the Context for the failure toast.
 */
package com.mivorio.dev712412.app984435;

import android.widget.Toast;

final class Audio543605TrackInfoFailedRunnable implements Runnable {
 final Audio543605 owner;

 Audio543605TrackInfoFailedRunnable(Audio543605 owner) {
  this.owner = owner;
 }

 @Override
 public final void run() {
  this.owner.removeDialog(3);
  // Flag 1 is Toast.LENGTH_LONG; no track-info dialog is shown here.
  Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
 }
}
