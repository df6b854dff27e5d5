/*
 * Runnable that removes dialog 3 from Audio76538 and shows the unable_to_get_track_info string as
 * a long toast.
 */
package com.mivorio.dev442089.app499692;

import android.widget.Toast;

final class Audio76538TrackInfoFailedTask
		implements Runnable {
	Audio76538TrackInfoFailedTask(Audio76538 audio) {
		this.audio = audio;
	}

	final Audio76538 audio;

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
