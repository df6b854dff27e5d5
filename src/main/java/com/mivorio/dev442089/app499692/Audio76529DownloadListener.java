package com.mivorio.dev442089.app499692;

/**
 * Download callback for one item. Every result, including null, is handed to showTrackInfo.
 */
final class Audio76529DownloadListener
  implements Downloader.DownloadListener
{
  final Audio76535 activity;
  final AudioItem item;

  Audio76529DownloadListener(Audio76535 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only error codes -3 and -1 record the url on the activity; any other code is dropped
    // without notice.
    if ((code == -3) || (code == -1))
      this.activity.lastFailedUrl = url;
  }

  @Override
  public final void onResult(TrackData result)
  {
    activity.showTrackInfo(item, result);
  }
}
