/*
 * Finishes a track-info lookup that could not open its asset: dialog 3 is removed, the owner's
 * lookup fields are cleared, and the info fields are filled from the item alone before dialog 2 is
 * shown.
 */
package com.mivorio.dev712412.app984435;

final class Audio543605TrackInfoErrorRunnable implements Runnable {
 final Audio543605 owner;
 final AudioItem item;

 Audio543605TrackInfoErrorRunnable(Audio543605 owner, AudioItem item) {
  this.owner = owner;
  this.item = item;
 }

 @Override
 public final void run() {
  this.owner.removeDialog(3);
  this.owner.infoTask = null;
  this.owner.pendingItem = null;
  this.owner.trackInfoTitle = this.item.title;
  // Artist, album, year and comment are blanked so nothing from an earlier lookup stays in the
  // dialog.
  this.owner.trackInfoArtist = "";
  this.owner.trackInfoAlbum = "";
  this.owner.trackInfoYear = "";
  this.owner.trackInfoComment = "";
  this.owner.trackInfoDescription = this.item.description;
  this.owner.trackInfoScrollY = 0;
  this.owner.trackInfoReady = true;
  this.owner.showDialog(2);
  Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
 }
}
