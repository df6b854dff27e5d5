package com.mivorio.dev442089.app499692;

final class Audio76526$16
  implements Downloader.DownloadListener
{
  final Audio76535 activity;
  final AudioItem item;

  Audio76526$16(Audio76535 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only error codes -3 and -1 record the message on the activity; any other code is dropped
    // without notice.
    if ((code == -3) || (code == -1))
      this.activity.lastFailedUrl = message;
  }

  @Override
  public final void onResult(TrackData result)
  {
    activity.showTrackInfo(item, result);
  }
}
