/*
 * Copies the metadata fetched for one AudioItem, with the item's own title and description, into
 * the track info fields of the given Audio543568. It then replaces dialog 3 with dialog 2 and logs
 * an analytics event. Both references are fixed at construction and read only when onMetadata
 * runs.
 */
package com.mivorio.dev712412.app984435;

final class Audio543568TrackInfoMetadataCallback
  implements MetadataCallback
{
  final Audio543568 audio;
  final AudioItem item;

  Audio543568TrackInfoMetadataCallback(Audio543568 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    // Fills the track info fields from the item and the metadata. Artist, album and year are
    // blank when metadata is null, and the comment is always blank.
    this.audio.removeDialog(3);
    this.audio.infoTask = null;
    this.audio.trackInfoTitle = this.item.title;
    if (metadata != null)
    {
      this.audio.trackInfoArtist = metadata.artist;
      this.audio.trackInfoAlbum = metadata.album;
      this.audio.trackInfoYear = metadata.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoComment = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    // hasTrackInfo is set before showDialog(2), after dialog 3 has been removed.
    this.audio.hasTrackInfo = true;
    // pendingItem is cleared along with infoTask, so once the result is shown neither one points
    // at a fetch in progress.
    this.audio.pendingItem = null;
    this.audio.showDialog(2);
    // The analytics label records that the info came from media metadata.
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
