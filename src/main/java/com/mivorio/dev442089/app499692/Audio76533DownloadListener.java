package com.mivorio.dev442089.app499692;

/**
 * Callback for one Audio76533 item. Results go to its showTrackInfo, and some failures store
 * lastFailedUri.
 */
final class Audio76533DownloadListener implements Downloader.DownloadListener {
    final Audio76533 audio;
    final AudioItem item;

    Audio76533DownloadListener(Audio76533 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackData trackData) {
        this.audio.showTrackInfo(this.item, trackData);
    }

    @Override
    public final void onError(String url, int error) {
        // The failed uri is recorded only for error codes -3 and -1; other failures are ignored.
        if (error == -3 || error == -1) {
            this.audio.lastFailedUri = url;
        }
    }
}
