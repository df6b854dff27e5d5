package com.mivorio.dev442089.app499692;

final class Audio76536$17 implements TrackInfoListener {
    final Audio76536 this$0;
    final AudioItem val$item;

    Audio76536$17(final Audio76536 this_,final AudioItem item) {
        this$0 = this_;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed first and dialog 2 is shown last, so dialog 2 appears only after
        // every field is filled.
        this$0.removeDialog(3);
        Audio76536.access$5300(this$0);
        this$0.trackInfoName = val$item.name;
        if (info != null) {
            this$0.trackInfoTitle = info.title;
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
        } else {
            // With no track info, title, artist and album become empty strings instead of keeping
            // values from an earlier item.
            final Audio76536 activity = this$0;
            this$0.trackInfoAlbum = "";
            activity.trackInfoArtist = "";
            activity.trackInfoTitle = "";
        }
        this$0.trackInfoComment = "";
        this$0.trackInfoLocation = val$item.location;
        Audio76536.access$5100(this$0);
        // trackInfoReady is set only after all fields have been assigned.
        this$0.trackInfoReady = true;
        Audio76536.access$5500(this$0);
        this$0.showDialog(2);
    }
}
