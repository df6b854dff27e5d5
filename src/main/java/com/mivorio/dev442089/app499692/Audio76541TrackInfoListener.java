package com.mivorio.dev442089.app499692;

final class Audio76541TrackInfoListener implements TrackInfoListener {
	final Audio76535 audio;
	final AudioItem item;
	Audio76541TrackInfoListener(Audio76535 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Called when track info arrives: closes dialog 3, fills the fields from the item and any
		// info, then shows dialog 2.
		audio.removeDialog(3);
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		// With no info, artist, album and year are set to empty strings so stale values from the
		// previous track are not shown.
		if (trackInfo != null)
		{
			// Info fields are copied without null checks.
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The Shoutcast field is cleared on both branches, even when info is present.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		// showingTrackInfo is set before dialog 2 opens, which depends on the fields filled above.
		audio.showingTrackInfo = true;
		// pendingTask is cleared after the fields and flag are set, and before dialog 2 opens.
		audio.pendingTask = null;
		audio.showDialog(2);
	}
}
