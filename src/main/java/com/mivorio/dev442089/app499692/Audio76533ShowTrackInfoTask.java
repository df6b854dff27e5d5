/*
 * Runnable that shows dialog 2 on Audio76533 for one item with no fetched tags, after removing
 * dialog 3 and clearing its pending item and metadata task.
 */
package com.mivorio.dev442089.app499692;

final class Audio76533ShowTrackInfoTask implements Runnable {
    final Audio76533 audio;
    final AudioItem item;

    Audio76533ShowTrackInfoTask(Audio76533 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.pendingItem = null;
        // On Audio76533 the running lookup is held in metadataTask, not pendingTask.
        this.audio.metadataTask = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
