package com.mivorio.dev442089.app499692;

/**
 * Track info download callback tied to one AudioItem. Each result is passed on to the activity together with
 * that item.
 */
final class Audio76536DownloadListener implements Downloader.DownloadListener {
    /**
     * Both references are final, so one listener never serves a second item.
     */
    final Audio76535 activity;
    final AudioItem item;

    Audio76536DownloadListener(final Audio76535 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackData result) {
        // A null result is passed on unchanged; this listener does no checking of its own.
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String url, final int statusCode) {
        // Only status codes -3 and -1 record the url on the activity. All other codes are
        // ignored.
        if (statusCode == -3 || statusCode == -1) {
            activity.lastFailedUrl = url;
        }
    }
}
