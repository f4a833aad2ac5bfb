package com.mivorio.dev712412.app984435;

final class ItemLoadListener implements StreamInfoTask2.LoadCallback {
 final Audio543605 owner;
 final AudioItem item;

 ItemLoadListener(Audio543605 owner, AudioItem item) {
  this.owner = owner;
  this.item = item;
 }

 @Override
 public final void onResult(TrackMetadata2 status) {
  this.owner.showTrackInfo(this.item, status);
 }
 @Override
 public final void onError(String uri, int code) {
  // Only codes -3 and -1 store the uri on the owner; every other error code is ignored.
  if (code == StreamInfoTask2.ERROR_NOT_7HTML || code == StreamInfoTask2.ERROR_FETCH) {
   this.owner.lastBadHtml = uri;
  }
 }
}
