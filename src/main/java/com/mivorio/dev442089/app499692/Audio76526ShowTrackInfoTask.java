/*
 * Runnable that shows dialog 2 for one item without fetched tags: it removes dialog 3, clears the
 * activity's pending item and task, and fills the shared track info fields.
 */
package com.mivorio.dev442089.app499692;

final class Audio76526ShowTrackInfoTask
  implements Runnable
{
  final Audio76535 activity;
  final AudioItem item;

  Audio76526ShowTrackInfoTask(Audio76535 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // This fallback fills the same fields as a result with no track info.
    this.activity.removeDialog(3);
    this.activity.pendingItem = null;
    this.activity.pendingTask = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // The shared scroll offset restarts at 0 for each item shown.
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
