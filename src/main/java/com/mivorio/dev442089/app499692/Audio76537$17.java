package com.mivorio.dev442089.app499692;

final class Audio76537$17 implements TrackInfoListener {
	final Audio76537 audio;
	final AudioItem paramItem0;

	Audio76537$17(Audio76537 arg1, AudioItem arg2) {
		super();
		audio = arg1;
		paramItem0 = arg2;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Removes dialog 3 before showing track info in dialog 2, so both never show together.
		audio.removeDialog(3);
		Audio76537.access$5300(audio);
	
		audio.trackInfoTitle = paramItem0.title;
		
		// A null result clears the name, song title and artist, leaving only the item's own title
		// and description.
		if (trackInfo != null) {
			audio.trackInfoName = trackInfo.name;
			audio.trackInfoSongTitle = trackInfo.title;
			audio.trackInfoArtist = trackInfo.artist;
		}
		else {
			audio.trackInfoName = "";
			audio.trackInfoSongTitle = "";
			audio.trackInfoArtist = "";
		}
		
		// Album is always cleared, since this callback takes no album from the track info.
		audio.trackInfoAlbum = "";
		audio.trackInfoDescription = paramItem0.description;
		Audio76537.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio76537.access$5500(audio);
		audio.showDialog(2);
	}
}
