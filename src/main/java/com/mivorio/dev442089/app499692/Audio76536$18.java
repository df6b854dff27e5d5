package com.mivorio.dev442089.app499692;

final class Audio76536$18 implements Runnable {
    final Audio76535 this$0;
    final AudioItem val$item;

    Audio76536$18(final Audio76535 this_,final AudioItem item) {
        this$0 = this_;
        val$item = item;
    }

    @Override
    public final void run() {
        // Path with no metadata: it clears every text field but keeps the item's title and
        // description, then shows dialog 2 just like the callback path.
        this$0.removeDialog(3);
        this$0.pendingItem = null;
        this$0.pendingTask = null;
        this$0.trackInfoTitle = val$item.title;
        final Audio76535 activity = this$0;
        activity.trackInfoAlbum = "";
        activity.trackInfoArtist = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
