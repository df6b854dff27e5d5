/*
 * Track info callback for one AudioItem that removes dialog 3, clears the pending item and task,
 * fills the track info fields from the item and the lookup result, resets the scroll and shows
 * dialog 2, so the dialog opens with fresh values.
 */
package com.mivorio.dev442089.app499692;

final class Audio76535TrackInfoListener implements TrackInfoListener {
    final Audio76535 audio;
    final AudioItem item;

    Audio76535TrackInfoListener(Audio76535 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings
        // rather than left from a previous track.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTask = null;
        audio.showDialog(2);
    }
}
