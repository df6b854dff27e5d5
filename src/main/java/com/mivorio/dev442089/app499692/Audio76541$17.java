package com.mivorio.dev442089.app499692;

final class Audio76541$17 implements TrackInfoListener {
	final Audio76541 audio;
	final AudioItem item;
	Audio76541$17(Audio76541 playlistactivity, AudioItem audioitem) {
		audio = playlistactivity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Called when track info arrives: closes dialog 3, fills the fields from the item and any
		// info, then shows dialog 2.
		audio.removeDialog(3);
		Audio76541.clearState(audio);
		audio.trackName = item.name;
		// With no info, artist, album and genre are set to empty strings so stale values from the
		// previous track are not shown.
		if (trackinfo != null)
		{
			audio.trackArtist = trackinfo.artist;
			audio.trackAlbum = trackinfo.album;
			audio.trackGenre = trackinfo.genre;
		} else
		{
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
		}
		audio.trackComment = "";
		audio.trackExtra = item.extra;
		Audio76541.refreshView(audio);
		// infoLoaded is set after the view refresh but before dialog 2 opens, which depends on the
		// fields filled above.
		audio.infoLoaded = true;
		Audio76541.dismissLoading(audio);
		audio.showDialog(2);
	}
}
