/*
 * Takes a track info result for one item and shows it on Audio76533 in dialog 2, after removing
 * dialog 3 and clearing the pending item.
 */
package com.mivorio.dev442089.app499692;

final class Audio76533TrackInfoListener implements TrackInfoListener {
    final Audio76533 audio;
    final AudioItem item;

    Audio76533TrackInfoListener(Audio76533 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.pendingItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year empty rather than left
        // over from an earlier item.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        // metadataTask is cleared only after the fields and flag are set, just before the dialog
        // opens.
        this.audio.metadataTask = null;
        this.audio.showDialog(2);
    }
}
