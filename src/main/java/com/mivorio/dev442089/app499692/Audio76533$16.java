package com.mivorio.dev442089.app499692;

final class Audio76533$16 implements Downloader.DownloadListener {
    final /* synthetic */ Audio76533 this$0;
    final /* synthetic */ AudioItem val$track;

    Audio76533$16(Audio76533 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$track = audioItem;
    }

    @Override
    public final void onResult(TrackData trackData) {
        this.this$0.showTrackInfo(this.val$track, trackData);
    }

    @Override
    public final void onError(String id, int error) {
        // The failed id is recorded only for error codes -3 and -1; other failures are ignored.
        if (error == -3 || error == -1) {
            this.this$0.lastFailedUri = id;
        }
    }
}
