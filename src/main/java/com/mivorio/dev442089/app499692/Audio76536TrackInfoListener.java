package com.mivorio.dev442089.app499692;

/**
 * Callback for one item. It fills the activity's track info fields from that item and the result,
 * then opens dialog 2.
 */
final class Audio76536TrackInfoListener implements TrackInfoListener {
    final Audio76535 activity;
    final AudioItem item;

    Audio76536TrackInfoListener(final Audio76535 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed first and dialog 2 is shown last, so dialog 2 appears only after
        // every field is filled.
        activity.removeDialog(3);
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            // With no track info, artist, album and year become empty strings instead of keeping
            // values from an earlier item.
            activity.trackInfoAlbum = "";
            activity.trackInfoArtist = "";
            activity.trackInfoYear = "";
        }
        // The Shoutcast field is cleared on both branches.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        // showingTrackInfo is set only after all fields have been assigned.
        activity.showingTrackInfo = true;
        // pendingTask is cleared after the flag, but still before dialog 2 opens.
        activity.pendingTask = null;
        activity.showDialog(2);
    }
}
