package com.mivorio.dev442089.app499692;

final class Audio76526$18
  implements Runnable
{
  final Audio76526 activity;
  final AudioItem item;

  Audio76526$18(Audio76526 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // This fallback fills the same fields as a result with no track info, but the dialog is
    // prepared before the fields are set.
    this.activity.removeDialog(3);
    Audio76526.clearTrackInfoRequest(this.activity);
    Audio76526.prepareTrackInfoDialog(this.activity);
    this.activity.trackTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackGenre = "";
    this.activity.trackComment = "";
    this.activity.trackDescription = this.item.description;
    Audio76526.updateTrackInfo(this.activity);
    // The flag marks the info as loaded even though only the title and description are known.
    this.activity.trackInfoLoaded = true;
    this.activity.showDialog(2);
  }
}
