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
  Audio543605.access$4900(this.owner);
  Audio543605.access$5100(this.owner);
  this.owner.trackInfoTitle = this.item.title;
  this.owner.trackInfoArtist = "";
  this.owner.trackInfoAlbum = "";
  this.owner.trackInfoGenre = "";
  this.owner.trackInfoComment = "";
  this.owner.trackInfoDescription = this.item.description;
  Audio543605.access$4700(this.owner);
  this.owner.trackInfoReady = true;
  this.owner.showDialog(2);
  Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
 }
}
