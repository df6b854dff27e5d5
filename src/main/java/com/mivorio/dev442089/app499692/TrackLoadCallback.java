package com.mivorio.dev442089.app499692;

import com.mivorio.dev442089.app499692.Downloader.DownloadListener;

final class TrackLoadCallback implements DownloadListener {

	/**
	 * Owning activity instance.
	 */
	final Audio76535 owner;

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
	TrackLoadCallback(Audio76535 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/* @see com.mivorio.dev442089.app499692.Downloader.DownloadListener#onResult(com.mivorio.dev442089.app499692.TrackData) */
	@Override
	public final void onResult(TrackData data) {
		// Hands the downloaded data for this callback's own item to the activity to show.
		owner.showTrackInfo(item, data);
	}

	/* @see com.mivorio.dev442089.app499692.Downloader.DownloadListener#onError(java.lang.String, int) */
	@Override
	public final void onError(String url, int statusCode) {
		// Only status codes -3 and -1 store the url on the activity; every other error code is
		// ignored here.
		if (statusCode == -3 || statusCode == -1) {
			owner.lastFailedUrl = url;
		}
	}
}
