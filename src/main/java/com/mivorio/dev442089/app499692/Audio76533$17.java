package com.mivorio.dev442089.app499692;

final class Audio76533$17 implements TrackInfoListener {
    final /* synthetic */ Audio76533 this$0;
    final /* synthetic */ AudioItem val$track;

    Audio76533$17(Audio76533 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$track = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the new track info.
        this.this$0.removeDialog(3);
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$track.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            // Without track info, artist, album and year are set to empty strings so values from
            // an earlier track are not shown.
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$track.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.metadataTask = null;
        this.this$0.showDialog(2);
    }
}
