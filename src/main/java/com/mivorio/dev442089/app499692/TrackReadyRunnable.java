package com.mivorio.dev442089.app499692;

final class TrackReadyRunnable implements Runnable {

	/**
	 * Owning activity instance.
	 */
	final Audio76535 owner;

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
	TrackReadyRunnable(Audio76535 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/* @see java.lang.Runnable#run() */
	@Override
	public final void run() {
		// Same steps as TrackInfoCallback, but without track info the artist, album, year and
		// Shoutcast fields are always cleared.
		owner.removeDialog(3);

		owner.pendingItem = null;
		owner.pendingTask = null;

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
