package com.mivorio.dev442089.app499692;

final class Audio76536$17 implements TrackInfoListener {
    final Audio76535 this$0;
    final AudioItem val$item;

    Audio76536$17(final Audio76535 this_,final AudioItem item) {
        this$0 = this_;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed first and dialog 2 is shown last, so dialog 2 appears only after
        // every field is filled.
        this$0.removeDialog(3);
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$item.title;
        if (info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else {
            // With no track info, artist, album and year become empty strings instead of keeping
            // values from an earlier item.
            final Audio76535 activity = this$0;
            this$0.trackInfoAlbum = "";
            activity.trackInfoArtist = "";
            activity.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        // showingTrackInfo is set only after all fields have been assigned.
        this$0.showingTrackInfo = true;
        this$0.pendingTask = null;
        this$0.showDialog(2);
    }
}
