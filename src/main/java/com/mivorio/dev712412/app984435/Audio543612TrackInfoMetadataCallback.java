/*
 * Receives the metadata read for one item and copies it, together with the item's title and
 * description, into Audio543612's track-info fields. It then replaces progress dialog 3 with info
 * dialog 2. The item is captured at construction, so the result always belongs to the item that
 * started the read. A null metadata still opens the dialog, with those fields blank.
 */
package com.mivorio.dev712412.app984435;

final class Audio543612TrackInfoMetadataCallback
  implements MetadataCallback
{
  final Audio543612 audio;
  final AudioItem item;

  Audio543612TrackInfoMetadataCallback(Audio543612 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    // Dialog 3 is removed before track info is rebuilt and dialog 2 is shown.
    this.audio.removeDialog(3);
    // The finished lookup is dropped before the fields are filled.
    this.audio.trackInfoTask = null;
    this.audio.trackTitle = this.item.title;
    // When there is no metadata, artist, album and year are set to empty strings instead of null.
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
    // The stream section stays empty on this path, because metadata reads supply none.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // The fields are all set before the scroll position is reset and the dialog is shown.
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.pendingItem = null;
    this.audio.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
