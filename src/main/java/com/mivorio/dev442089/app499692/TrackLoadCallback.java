package com.mivorio.dev442089.app499692;

import com.mivorio.dev442089.app499692.TrackDataLoader.DownloadListener;

final class TrackLoadCallback implements DownloadListener {

	/**
	 * Owning activity instance.
	 */
	final Audio76531 owner;

	/**
	 * Track item that this callback is receiving a result for.
	 */
	final AudioItem item;

	/**
	 * Creates a new instance of TrackLoadCallback.
	 *
	 * @param owner Owning player activity
	 * @param item The specific track item that is being loaded
	 */
	TrackLoadCallback(Audio76531 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/* @see com.mivorio.dev442089.app499692.TrackDataLoader.DownloadListener#onDataReceived(com.mivorio.dev442089.app499692.TrackData) */
	@Override
	public final void onDataReceived(TrackData data) {
		// Hands the downloaded data for this callback's own item to the activity to begin
		// playback.
		owner.startAudio(item, data);
	}

	/* @see com.mivorio.dev442089.app499692.TrackDataLoader.DownloadListener#onError(java.lang.String, int) */
	@Override
	public final void onError(String message, int statusCode) {
		// Only status codes -3 and -1 store the message on the activity; every other error code is
		// ignored here.
		if (statusCode == -3 || statusCode == -1) {
			owner.downloadErrorMessage = message;
		}
	}
}
