/*
 * Moves the result of a metadata lookup for one item into the owner's track-info fields, then
 * removes dialog 3 and shows dialog 2. Title and description always come from the item. Artist,
 * album and year come from the metadata, or are blanked when it is null. The comment is always
 * blanked, and the scroll offset is reset.
 */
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
  owner.infoTask = null;
  owner.trackInfoTitle = item.title;
  if(metadata != null) {
   owner.trackInfoArtist = metadata.artist;
   owner.trackInfoAlbum = metadata.album;
   owner.trackInfoYear = metadata.year;
  } else {
   owner.trackInfoArtist = "";
   owner.trackInfoAlbum = "";
   owner.trackInfoYear = "";
  }
  owner.trackInfoComment = "";
  owner.trackInfoDescription = this.item.description;
  owner.trackInfoScrollY = 0;
  owner.trackInfoReady = true;
  owner.pendingItem = null;
  owner.showDialog(2);
  Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
 }
}
