/*
 * Turns a metadata read for one AudioItem into the Audio543617 track info dialog. It clears
 * infoLoadTask, takes title and description from the item and resets the scroll offset to 0.
 * pendingTrackItem is cleared once showingTrackInfo is set, then dialog 2 is shown and the
 * MediaMetadata label is logged.
 */
package com.mivorio.dev712412.app984435;

final class Audio543617TrackInfoMetadataCallback
  implements MetadataCallback
{
  final Audio543617 owner;
  final AudioItem item;

  Audio543617TrackInfoMetadataCallback(Audio543617 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    // Dialog 3 is removed before any fields change.
    this.owner.removeDialog(3);
    this.owner.infoLoadTask = null;
    // The title always comes from the item, whatever the metadata holds.
    this.owner.trackInfoTitle = this.item.title;
    // When the metadata is null, artist, album and year are reset to empty strings so values from
    // an earlier track do not remain. The Shoutcast field is always cleared.
    if (metadata != null)
    {
      this.owner.trackInfoArtist = metadata.artist;
      this.owner.trackInfoAlbum = metadata.album;
      this.owner.trackInfoYear = metadata.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    // The flag is set before showDialog(2) runs.
    this.owner.showingTrackInfo = true;
    this.owner.pendingTrackItem = null;
    this.owner.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
