package com.mivorio.dev442089.app499692;

final class Audio76536$18 implements Runnable {
    final Audio76536 this$0;
    final AudioItem val$item;

    Audio76536$18(final Audio76536 this_,final AudioItem item) {
        this$0 = this_;
        val$item = item;
    }

    @Override
    public final void run() {
        // Path with no metadata: it clears every text field but keeps the item's name and
        // location, then shows dialog 2 just like the callback path.
        this$0.removeDialog(3);
        Audio76536.access$5300(this$0);
        Audio76536.access$5500(this$0);
        this$0.trackInfoName = val$item.name;
        final Audio76536 activity = this$0;
        activity.trackInfoAlbum = "";
        activity.trackInfoArtist = "";
        activity.trackInfoTitle = "";
        activity.trackInfoComment = "";
        activity.trackInfoLocation = val$item.location;
        Audio76536.access$5100(this$0);
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}
