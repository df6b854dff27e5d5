package com.mivorio.dev442089.app499692;

/**
 * Callback bound to one item. It fills the track info fields and opens dialog 2.
 */
final class Audio76537TrackInfoListener implements TrackInfoListener {
	final Audio76535 audio;
	final AudioItem item;

	Audio76537TrackInfoListener(Audio76535 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Removes dialog 3 before showing track info in dialog 2, so both never show together.
		audio.removeDialog(3);
		audio.pendingItem = null;
	
		audio.trackInfoTitle = item.title;
		
		// A null result clears the artist, album and year, leaving only the item's own title and
		// description.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		// The Shoutcast field is always cleared, since the track info has no stream stats.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The scroll offset restarts at 0 for each new track.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		// pendingTask is cleared last, after the flag, but before dialog 2 is shown.
		audio.pendingTask = null;
		audio.showDialog(2);
	}
}
