package com.mivorio.dev442089.app499692;

/**
 * Playlist callback tied to one AudioItem. Each result is passed on to the activity together with
 * that item.
 */
final class Audio76536$16 implements Downloader.DownloadListener {
    final Audio76535 this$0;
    final AudioItem val$item;

    Audio76536$16(final Audio76535 this_,final AudioItem item) {
        this$0 = this_;
        val$item = item;
    }

    @Override
    public final void onResult(final TrackData result) {
        this$0.showTrackInfo(val$item, result);
    }

    @Override
    public final void onError(final String filename, final int statusCode) {
        // Only status codes -3 and -1 record the filename on the activity. All other codes are
        // ignored.
        if (statusCode == -3 || statusCode == -1) {
            this$0.lastFailedUrl = filename;
        }
    }
}
