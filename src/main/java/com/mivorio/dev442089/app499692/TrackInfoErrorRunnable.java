package com.mivorio.dev442089.app499692;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	/**
	 * Owning activity instance.
	 */
	final Audio76535 owner;

	/**
	 * Creates a new instance of TrackInfoErrorRunnable.
	 *
	 * @param owner Owning player activity
	 */
	TrackInfoErrorRunnable(Audio76535 owner) {
		this.owner = owner;
	}

	/* @see java.lang.Runnable#run() */
	@Override
	public final void run() {
		// Removes dialog 3 first so the toast is not left behind an open dialog.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
