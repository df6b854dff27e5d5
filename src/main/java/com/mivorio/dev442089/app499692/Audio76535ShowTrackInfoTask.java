/*
 * Runnable that removes dialog 3, clears the pending item and task, fills the track info fields
 * from the item alone with artist, album, year and shoutcast blank and scroll reset, and then
 * shows dialog 2.
 */
package com.mivorio.dev442089.app499692;

final class Audio76535ShowTrackInfoTask implements Runnable {
    final Audio76535 audio;
    final AudioItem item;

    Audio76535ShowTrackInfoTask(Audio76535 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.pendingItem = null;
        audio.pendingTask = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
