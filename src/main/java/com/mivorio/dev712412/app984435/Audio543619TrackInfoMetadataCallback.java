/*
 * Receives the result of a metadata lookup for an Audio543619 activity. onMetadata rewrites every
 * track-info field from the captured item and the metadata, drops the finished task and pending
 * item, swaps progress dialog 3 for info dialog 2 and logs the MediaMetadata outcome. A null
 * metadata argument is accepted.
 */
package com.mivorio.dev712412.app984435;

final class Audio543619TrackInfoMetadataCallback
  implements MetadataCallback
{
  final Audio543619 activity;
  final AudioItem item;

  Audio543619TrackInfoMetadataCallback(Audio543619 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    this.activity.removeDialog(3);
    // The lookup has completed, so its task reference is dropped before any field is rewritten.
    this.activity.trackInfoTask = null;
    this.activity.trackTitle = this.item.title;
    // Without metadata, artist, album and year are blanked so values from a previously shown
    // track do not carry over.
    if (metadata != null)
    {
      this.activity.trackArtist = metadata.artist;
      this.activity.trackAlbum = metadata.album;
      this.activity.trackYear = metadata.year;
    }
    else
    {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
    }
    // The comment is always cleared, since this path fills only the title, the location and the
    // metadata fields.
    this.activity.trackComment = "";
    this.activity.trackLocation = this.item.description;
    // Fields are set before showDialog so the dialog shows this track.
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.pendingItem = null;
    this.activity.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
