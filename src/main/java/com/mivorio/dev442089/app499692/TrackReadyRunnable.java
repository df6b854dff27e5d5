package com.mivorio.dev442089.app499692;

final class TrackReadyRunnable implements Runnable {

	/**
	 * Owning activity instance.
	 */
	final Audio76531 owner;

	/**
	 * Track item that this runnable is being sent for.
	 */
	final AudioItem item;

	/**
	 * Creates a new instance of TrackReadyRunnable.
	 *
	 * @param owner Owning player activity
	 * @param item The specific track item that is being loaded
	 */
	TrackReadyRunnable(Audio76531 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/* @see java.lang.Runnable#run() */
	@Override
	public final void run() {
		// Same steps as TrackInfoCallback, but without track info the artist, album, genre and
		// comment are always cleared.
		owner.removeDialog(3);

		owner.stopResumeTimer();
		owner.removePlayDialog();

		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackComment = "";
		owner.trackDescription = item.description;
		owner.setPlayPauseIcon();

		owner.playerDialogShown = true;
		owner.showDialog(2);
	}
}
