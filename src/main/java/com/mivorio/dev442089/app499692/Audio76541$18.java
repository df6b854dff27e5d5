package com.mivorio.dev442089.app499692;

final class Audio76541$18 implements Runnable {
	final Audio76535 audio;
	final AudioItem item;
	Audio76541$18(Audio76535 playlistactivity, AudioItem audioitem) {
		audio = playlistactivity;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Fallback matching the track-info callback with null info: shows dialog 2 with only the
		// item's title and description.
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
