package com.mivorio.dev442089.app499692;

final class Audio76533$18 implements Runnable {
    final /* synthetic */ Audio76533 this$0;
    final /* synthetic */ AudioItem val$track;

    Audio76533$18(Audio76533 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$track = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.pendingItem = null;
        this.this$0.metadataTask = null;
        this.this$0.trackInfoTitle = this.val$track.title;
        // Only the title and description come from the track; every other field is cleared.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$track.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
