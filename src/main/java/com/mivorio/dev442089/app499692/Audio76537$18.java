package com.mivorio.dev442089.app499692;

final class Audio76537$18 implements Runnable {
	final Audio76535 audio;
	final AudioItem paramItem0;

	Audio76537$18(Audio76535 arg1, AudioItem arg2) {
		super();
		audio = arg1;
		paramItem0 = arg2;
	}

	@Override
	public final void run() {
		// Same display path as the track info listener, but with every fetched field blank,
		// showing only the item's title and description.
		audio.removeDialog(3);
		audio.pendingItem = null;
		audio.pendingTask = null;
	
		audio.trackInfoTitle = paramItem0.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = paramItem0.description;
		audio.trackInfoScrollY = 0;
	
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
