package com.mivorio.dev442089.app499692;

/**
 * Callback bound to one activity and item. It fills the track info fields from the item and any
 * result, then opens dialog 2.
 */
final class Audio76526TrackInfoListener
  implements TrackInfoListener
{
  final Audio76535 activity;
  final AudioItem item;

  Audio76526TrackInfoListener(Audio76535 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown, so the two are never on screen together.
    this.activity.removeDialog(3);
    this.activity.pendingItem = null;
    this.activity.trackInfoTitle = this.item.title;
    // With no track info, artist, album and year are set to empty strings, so the dialog never
    // reads stale values from a previous track.
    if (trackInfo != null)
    {
      // Each field is copied without a check, so a null field stays null.
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // The Shoutcast field is cleared on both branches.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    // The flag is set only after the fields are filled.
    this.activity.showingTrackInfo = true;
    this.activity.pendingTask = null;
    this.activity.showDialog(2);
  }
}
