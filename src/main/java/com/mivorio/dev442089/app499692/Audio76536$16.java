package com.mivorio.dev442089.app499692;

/**
 * Playlist callback tied to one AudioItem. Each result is passed on to the activity together with
 * that item.
 */
final class Audio76536$16 implements PlaylistCallbacks.PlaylistCallback {
    final Audio76536 this$0;
    final AudioItem val$item;

    Audio76536$16(final Audio76536 this_,final AudioItem item) {
        this$0 = this_;
        val$item = item;
    }

    @Override
    public final void onPlaylistResult(final PlaylistResult result) {
        Audio76536.access$3300(this$0, val$item, result);
    }

    @Override
    public final void onPlaylistError(final String filename, final int statusCode) {
        // Only status codes -3 and -1 record the filename on the activity. All other codes are
        // ignored.
        if (statusCode == -3 || statusCode == -1) {
            this$0.errorFilename = filename;
        }
    }
}
