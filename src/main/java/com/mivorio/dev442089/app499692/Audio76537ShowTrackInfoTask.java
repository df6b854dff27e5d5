/*
 * Runnable that removes dialog 3 and shows dialog 2 for one item with no fetched tags, clearing
 * the pending item and task first.
 */
package com.mivorio.dev442089.app499692;

final class Audio76537ShowTrackInfoTask implements Runnable {
	final Audio76535 audio;
	final AudioItem item;

	Audio76537ShowTrackInfoTask(Audio76535 audio, AudioItem item) {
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
	
		// The flag is set after all fields are filled, just before showDialog(2).
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
