package com.mivorio.dev442089.app499692;

final class TrackInfoCallback implements TrackInfoListener {

	/**
	 * Owning activity instance.
	 */
	final Audio76535 owner;

	/**
	 * Track item that this callback is receiving a result for.
	 */
	final AudioItem item;

	/**
	 * Creates a new instance of TrackInfoCallback.
	 *
	 * @param owner Owning player activity
	 * @param item The specific track item that is being loaded
	 */
	TrackInfoCallback(Audio76535 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/* @see com.mivorio.dev442089.app499692.TrackInfoListener#onTrackInfo(com.mivorio.dev442089.app499692.TrackInfo) */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown, so the two are never on screen together.
		owner.removeDialog(3);

		owner.pendingItem = null;

		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;
		owner.pendingTask = null;
		owner.showDialog(2);
	}
}
