/*
 * Runnable that shows dialog 2 on Audio76538 for one item with no fetched tags, after removing
 * dialog 3.
 */
package com.mivorio.dev442089.app499692;

final class Audio76538ShowTrackInfoTask
		implements Runnable {
	Audio76538ShowTrackInfoTask(Audio76538 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio76538 audio;
	final AudioItem item;

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Audio76538 keeps its lookup state in pendingInfoItem and infoTask, and both are cleared
		// here.
		audio.pendingInfoItem = null;
		audio.infoTask = null;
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
