package com.mivorio.dev442089.app499692;

final class Audio76537$18 implements Runnable {
	final Audio76537 audio;
	final AudioItem paramItem0;

	Audio76537$18(Audio76537 arg1, AudioItem arg2) {
		super();
		audio = arg1;
		paramItem0 = arg2;
	}

	@Override
	public final void run() {
		// Same display path as the track info listener, but with every fetched field blank,
		// showing only the item's title and description.
		audio.removeDialog(3);
		Audio76537.access$5300(audio);
		Audio76537.access$5500(audio);
	
		audio.trackInfoTitle = paramItem0.title;
		audio.trackInfoName = "";
		audio.trackInfoSongTitle = "";
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoDescription = paramItem0.description;
		Audio76537.access$5100(audio);
	
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
