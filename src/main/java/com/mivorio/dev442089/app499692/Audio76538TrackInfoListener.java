/*
 * Takes a track info result for one item and shows it on Audio76538 in dialog 2, after removing
 * dialog 3 and clearing pendingInfoItem.
 */
package com.mivorio.dev442089.app499692;

final class Audio76538TrackInfoListener
		implements TrackInfoListener {
	Audio76538TrackInfoListener(Audio76538 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio76538 audio;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.pendingInfoItem = null;
		audio.trackInfoTitle = item.title;
		// With a null result, artist, album and year become empty strings instead of keeping
		// earlier values.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.infoTask = null;
		audio.showDialog(2);
	}
}
