package com.mivorio.dev442089.app499692;

final class Audio76541$17 implements TrackInfoListener {
	final Audio76535 audio;
	final AudioItem item;
	Audio76541$17(Audio76535 playlistactivity, AudioItem audioitem) {
		audio = playlistactivity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Called when track info arrives: closes dialog 3, fills the fields from the item and any
		// info, then shows dialog 2.
		audio.removeDialog(3);
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		// With no info, artist, album and year are set to empty strings so stale values from the
		// previous track are not shown.
		if (trackinfo != null)
		{
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		// showingTrackInfo is set before dialog 2 opens, which depends on the fields filled above.
		audio.showingTrackInfo = true;
		audio.pendingTask = null;
		audio.showDialog(2);
	}
}
