package com.mivorio.dev442089.app499692;

final class Audio76541ShowTrackInfoTask implements Runnable {
	final Audio76535 audio;
	final AudioItem item;
	Audio76541ShowTrackInfoTask(Audio76535 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Fallback matching the track-info callback with null info: shows dialog 2 with only the
		// item's title and description.
		audio.removeDialog(3);
		// Both pending references are cleared, as on the success path.
		audio.pendingItem = null;
		audio.pendingTask = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The scroll offset restarts at 0 for each item.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
