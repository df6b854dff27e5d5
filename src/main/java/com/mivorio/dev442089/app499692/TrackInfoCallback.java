package com.mivorio.dev442089.app499692;

final class TrackInfoCallback implements TrackInfoListener {

	/**
	 * Owning activity instance.
	 */
	final Audio76531 owner;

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
	TrackInfoCallback(Audio76531 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/* @see com.mivorio.dev442089.app499692.TrackInfoListener#onTrackInfo(com.mivorio.dev442089.app499692.TrackInfo) */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown, so the two are never on screen together.
		owner.removeDialog(3);

		owner.stopResumeTimer();

		owner.trackTitle = item.title;
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackGenre = trackInfo.genre;
		}
		else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
		}
		owner.trackComment = "";
		owner.trackDescription = item.description;
		owner.setPlayPauseIcon();

		owner.playerDialogShown = true;
		owner.removePlayDialog();
		owner.showDialog(2);
	}
}
