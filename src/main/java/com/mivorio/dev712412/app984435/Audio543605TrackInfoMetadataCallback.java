package com.mivorio.dev712412.app984435;

final class Audio543605TrackInfoMetadataCallback implements MetadataCallback {
 final Audio543605 owner;
 final AudioItem item;

 Audio543605TrackInfoMetadataCallback(Audio543605 owner, AudioItem item) {
  this.owner = owner;
  this.item = item;
 }

 @Override
 public final void onMetadata(TrackMetadata metadata) {
  owner.removeDialog(3);
  Audio543605.access$4900(owner);
  owner.trackInfoTitle = item.title;
  if(metadata != null) {
   owner.trackInfoArtist = metadata.artist;
   owner.trackInfoAlbum = metadata.album;
   owner.trackInfoGenre = metadata.genre;
  } else {
   owner.trackInfoArtist = "";
   owner.trackInfoAlbum = "";
   owner.trackInfoGenre = "";
  }
  owner.trackInfoComment = "";
  owner.trackInfoDescription = this.item.description;
  Audio543605.access$4700(owner);
  owner.trackInfoReady = true;
  Audio543605.access$5100(owner);
  owner.showDialog(2);
  Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
 }
}
