package com.mivorio.dev442089.app499692;

/**
 * Runnable bound to one activity and item.
 */
final class Audio76536ShowTrackInfoTask implements Runnable {
    final Audio76535 activity;
    final AudioItem item;

    Audio76536ShowTrackInfoTask(final Audio76535 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Path with no metadata: it clears every text field but keeps the item's title and
        // description, then shows dialog 2 just like the callback path.
        activity.removeDialog(3);
        activity.pendingItem = null;
        activity.pendingTask = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoAlbum = "";
        activity.trackInfoArtist = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll offset restarts at 0 for each item.
        activity.trackInfoScrollY = 0;
        // The flag is raised even though no fetched metadata exists.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
