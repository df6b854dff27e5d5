/*
 * Download callback bound to one AudioItem. A result is passed to showTrackInfo. Errors with
 * reason -3 or -1 store the URL in lastFailedUrl, and every other reason is ignored.
 */
package com.mivorio.dev442089.app499692;

final class Audio76535DownloadListener implements Downloader.DownloadListener {
    final Audio76535 audio;
    final AudioItem item;

    Audio76535DownloadListener(Audio76535 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackData data) {
        audio.showTrackInfo(item, data);
    }

    @Override
    public final void onError(String url, final int reason) {
        switch (reason) {
            case -3:
            case -1:
                audio.lastFailedUrl = url;
                break;
        }
    }
}
