package com.mivorio.dev442089.app499692;

final class Audio76529$17
  implements TrackInfoListener
{
  final Audio76529 activity;
  final AudioItem item;

  Audio76529$17(Audio76529 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown, so the two are never on screen together.
    this.activity.removeDialog(3);
    Audio76529.clearTrackInfoRequest(this.activity);
    this.activity.trackTitle = this.item.title;
    // With no track info, artist, album and genre are set to empty strings, so the dialog never
    // reads stale values from a previous track.
    if (trackInfo != null)
    {
      this.activity.trackArtist = trackInfo.artist;
      this.activity.trackAlbum = trackInfo.album;
      this.activity.trackGenre = trackInfo.genre;
    }
    else
    {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackGenre = "";
    }
    this.activity.trackComment = "";
    this.activity.trackDescription = this.item.description;
    Audio76529.updateTrackInfo(this.activity);
    // The flag is set only after updateTrackInfo has filled the fields.
    this.activity.trackInfoLoaded = true;
    Audio76529.prepareTrackInfoDialog(this.activity);
    this.activity.showDialog(2);
  }
}
