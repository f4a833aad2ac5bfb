package com.mivorio.dev712412.app984435;

final class Audio543617TrackInfoMetadataCallback
  implements MetadataCallback
{
  final Audio543617 this$0;
  final AudioItem val$item;

  Audio543617TrackInfoMetadataCallback(Audio543617 paramAudio543617, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio543617;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onMetadata(TrackMetadata paramTrackMetadata)
  {
    // Dialog 3 is removed before any fields change.
    this.this$0.removeDialog(3);
    this.this$0.infoLoadTask = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    // When the metadata is null, artist, album and year are reset to empty strings so values from
    // an earlier track do not remain. The Shoutcast field is always cleared.
    if (paramTrackMetadata != null)
    {
      this.this$0.trackInfoArtist = paramTrackMetadata.artist;
      this.this$0.trackInfoAlbum = paramTrackMetadata.album;
      this.this$0.trackInfoYear = paramTrackMetadata.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    // The flag is set before showDialog(2) runs.
    this.this$0.showingTrackInfo = true;
    this.this$0.pendingTrackItem = null;
    this.this$0.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
