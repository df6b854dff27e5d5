package com.mivorio.dev442089.app499692;

final class Audio76541$18 implements Runnable {
	final Audio76541 audio;
	final AudioItem item;
	Audio76541$18(Audio76541 playlistactivity, AudioItem audioitem) {
		audio = playlistactivity;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Fallback matching the track-info callback with null info: shows dialog 2 with only the
		// item's name and extra.
		audio.removeDialog(3);
		Audio76541.clearState(audio);
		Audio76541.dismissLoading(audio);
		audio.trackName = item.name;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackGenre = "";
		audio.trackComment = "";
		audio.trackExtra = item.extra;
		Audio76541.refreshView(audio);
		audio.infoLoaded = true;
		audio.showDialog(2);
	}
}
