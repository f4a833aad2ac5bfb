/*
 * Writes a metadata lookup result for one AudioItem into the track-info fields of Audio543583,
 * then opens dialog 2. Title and description always come from the item. Artist, album and year
 * come from the metadata only when it is non-null. The Shoutcast field is emptied on both
 * branches, and the event is logged with the "MediaMetadata" label.
 */
package com.mivorio.dev712412.app984435;

final class Audio543583TrackInfoMetadataCallback
  implements MetadataCallback
{
  final Audio543583 activity;
  final AudioItem item;

  Audio543583TrackInfoMetadataCallback(Audio543583 audio, AudioItem audioItem)
  {
    this.activity = audio;
    this.item = audioItem;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    // Dialog 3 is closed before dialog 2 opens.
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    // The locals here only hold the activity and title; the assignment matches writing
    // this.item.title straight into the field.
    Audio543583 target = this.activity;
    String title = this.item.title;
    target.trackInfoTitle = title;
    // Null metadata leaves only the title and description, and every other field is blanked so no
    // values from a previous track remain.
    if (metadata != null)
    {
      // A non-null metadata is copied as is, so any null member stays null rather than becoming
      // empty.
      this.activity.trackInfoArtist = metadata.artist;
      this.activity.trackInfoAlbum = metadata.album;
      this.activity.trackInfoYear = metadata.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    Audio543583 descriptionTarget = this.activity;
    String description = this.item.description;
    descriptionTarget.trackInfoDescription = description;
    // The text is set before the dialog is prepared and shown.
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    // pendingTrackInfoItem is cleared after the flag is set, while the fallback runnable clears it
    // before filling any field.
    this.activity.pendingTrackInfoItem = null;
    this.activity.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
